/*
 * Shows a loading dialog that the user cannot cancel, using the framework DialogFragment with no
 * title bar and the loadingDialog style.
 */
package com.dorteren.gift.secret.dialogs

import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.dorteren.gift.secret.R

class LoadingDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called in onCreate, which runs before onCreateDialog, so the style is in place when the
        // dialog is built.
        setStyle(STYLE_NO_TITLE, R.style.loadingDialog)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Blocks back presses and outside touches, so only code can close it.
        this.isCancelable = false
        return inflater!!.inflate(R.layout.dialog_loading, container, false)
    }
}
