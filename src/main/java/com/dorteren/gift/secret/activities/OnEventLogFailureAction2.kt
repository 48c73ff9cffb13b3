package com.dorteren.gift.secret.activities

import com.dorteren.gift.secret.dialogs.ActionDialog

/**
 * Does nothing, so the dialog stays open after this button.
 */
internal class OnEventLogFailureAction2 : (ActionDialog) -> Unit {

    override fun invoke(dialog: ActionDialog) {}

}
