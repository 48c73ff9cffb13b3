/*
 * Lets a caller observe dismissal through an optional listener, which runs before the framework's
 * own dismissal handling.
 */
package com.dorteren.gift.secret.dialogs

import android.content.DialogInterface
import androidx.fragment.app.DialogFragment

abstract class BaseDialogFragment : DialogFragment() {
    var dismissListener : ((DialogFragment) -> Unit)? = null

    override fun onDismiss(dialog: DialogInterface) {
        dismissListener?.invoke(this)

        super.onDismiss(dialog)
    }
}
