/*
 * Function object that closes whatever ActionDialog it is invoked with, and nothing more.
 */
package com.dorteren.gift.secret.activities

import com.dorteren.gift.secret.dialogs.ActionDialog

internal class DismissDialogAction : (ActionDialog) -> Unit {

    override fun invoke(dialog: ActionDialog) {
        //Close dialog
        dialog.dismiss()
    }

}
