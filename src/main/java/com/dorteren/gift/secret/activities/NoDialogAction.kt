package com.dorteren.gift.secret.activities

import com.dorteren.gift.secret.dialogs.ActionDialog

/**
 * Does nothing: after the OK button the dialog stays open, and the cancel button has already
 * closed it.
 */
internal class NoDialogAction : (ActionDialog) -> Unit {

    /**
     * The body is empty, so the dialog is neither closed nor changed here.
     */
    override fun invoke(dialog: ActionDialog) {}

}
