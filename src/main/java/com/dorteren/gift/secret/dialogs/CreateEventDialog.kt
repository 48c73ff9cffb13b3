/*
 * Shows a dialog that asks for an event name and hands a non-empty name to the constructor's
 * callback. Views are wired in onStart, after the layout is inflated, so the synthetic view
 * accessors can reach them. Both the action button and the keyboard's Done action go through
 * validate before calling the callback and dismissing. Cancel only hides the keyboard and
 * dismisses.
 */
package com.dorteren.gift.secret.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import com.dorteren.gift.secret.R
import com.dorteren.gift.secret.common.hideKeyboard
import com.dorteren.gift.secret.common.showKeyboard
import kotlinx.android.synthetic.main.dialog_add_event.*

class CreateEventDialog(
    val createEventListener: (eventName: String) -> Unit = {}
) :
    BaseDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        // Re-created by the system (rotation, process restore), it has lost its listener: it closes.
        if (savedInstanceState != null) dismiss()
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_add_event, container, true)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every onStart, so the listeners are set again and the keyboard reappears each
        // time the dialog becomes visible.
        init()
    }

    private fun init() {
        btnAction.setOnClickListener {
            if (validate()) {
                it.hideKeyboard()
                createEventListener(txtEventName.text.toString())
                dismiss()
            }
        }
        btnCancel.setOnClickListener {
            it.hideKeyboard()
            dismiss()
        }

        // On invalid input, true consumes the Done action so the field keeps its error. On valid
        // input and on other actions, false leaves the default handling in place.
        txtEventName.setOnEditorActionListener { _, actionId, _ ->
            var handled = false
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (validate()) {
                    createEventListener(txtEventName.text.toString())
                    txtEventName.hideKeyboard()
                    dismiss()
                } else {
                    handled = true
                }
            }
            handled
        }

        txtEventName.requestFocus()

        txtEventName.showKeyboard()
    }

    // Only an empty string fails, so a name of one space, " ", passes and reaches the callback.
    private fun validate(): Boolean {
        var valid = true
        if (txtEventName.text.toString().isEmpty()) {
            valid = false
            txtEventName.error = getString(R.string.err_event_required)
        }

        return valid
    }
}
