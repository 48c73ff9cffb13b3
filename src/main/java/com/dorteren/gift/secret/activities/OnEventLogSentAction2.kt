package com.dorteren.gift.secret.activities

import com.dorteren.gift.secret.dialogs.ActionDialog

/** Close dialog */
internal class OnEventLogSentAction2 : (ActionDialog) -> Unit {

    /**
     * Only dismisses the dialog, with no further action taken.
     */
    override fun invoke(dialog: ActionDialog) {
        //Close dialog
        dialog.dismiss()
    }

}
