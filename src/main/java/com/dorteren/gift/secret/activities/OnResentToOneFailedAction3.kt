package com.dorteren.gift.secret.activities

import com.dorteren.gift.secret.dialogs.ActionDialog

/**
 * Only dismisses the dialog, with no further action taken.
 */
internal class OnResentToOneFailedAction3 : Function1<ActionDialog, Unit> {

    override fun invoke(mailDialog: ActionDialog) {
        //Close dialog
        mailDialog.dismiss()
    }

}
