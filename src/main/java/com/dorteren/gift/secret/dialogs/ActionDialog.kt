/*
 * Shows one reusable confirmation or information dialog whose icon, texts and buttons depend on a
 * numeric type. A caller creates the fragment, calls one of the build overloads to store the type,
 * the optional message and both callbacks, then shows it. The fragment framework then runs
 * onCreateDialog, then onCreateView, which finds the two buttons, then onStart, which wires the
 * buttons to the callbacks and calls init. init picks one layout method for the type, and that
 * method rewrites the views of the shared dialog_info layout. Only the cancel button dismisses the
 * dialog by itself; the OK callback gets the dialog and must close it when needed.
 */
package com.dorteren.gift.secret.dialogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.dorteren.gift.secret.R

/**
 * Both callbacks are lateinit, so build must run before a button is tapped. The click handlers
 * below catch the resulting exception, so a missing build makes a tap do nothing instead of
 * crashing. A dialog re-created by the system has lost them, so it closes.
 */
class ActionDialog : DialogFragment() {
    /**
     * Called with this dialog when the action button is tapped. It does not dismiss the dialog, so
     * the callback has to call dismiss on its argument if the dialog should close.
     */
    lateinit var actionOk: ((action: ActionDialog) -> Unit)
    /**
     * Called with this dialog when the cancel button is tapped, after dismiss has already been
     * requested.
     */
    lateinit var actionCancel: ((action: ActionDialog) -> Unit)
    /**
     * Holds one of the companion constants and selects the layout in init. A null or unlisted
     * value matches no branch, so the inflated layout is shown as the layout file defines it.
     */
    var type: Int? = null
    /**
     * Used as body text only by the error, warning and result layouts; every other layout takes
     * its texts from string resources.
     */
    var message: String? = null
    /**
     * Both buttons stay null until onCreateView runs, so any call that uses them before then does
     * nothing because of the safe calls.
     */
    var btnAction: Button? = null
    var btnCancel: Button? = null

    /**
     * Leaves message empty, so an error, warning or result dialog built with this overload shows
     * an empty body.
     */
    fun build(_type: Int, _actionOk: ((action: ActionDialog) -> Unit), _actionCancel: ((action: ActionDialog) -> Unit)) {
        type = _type
        actionOk = _actionOk
        actionCancel = _actionCancel
        message = ""
    }

    /**
     * Either overload must run before the dialog is shown, since onStart reads type, message and
     * both callbacks.
     */
    fun build(_type: Int, _message: String, _actionOk: ((action: ActionDialog) -> Unit), _actionCancel: ((action: ActionDialog) -> Unit)) {
        type = _type
        actionOk = _actionOk
        actionCancel = _actionCancel
        message = _message
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onStart() {
        super.onStart()
        // Covers a dialog whose build never ran, so the non-null assertion passed to init cannot
        // fail.
        if (message == null)
            message = ""

        // This runs on every onStart, so these handlers replace any set earlier through
        // setOnOkListener or setOnCancelListener. Reading an uninitialized actionOk throws, and
        // the catch turns that into a log line.
        btnAction?.setOnClickListener {
            try {
                actionOk(this)
            } catch (add: java.lang.Exception) {
                Log.e("Exception", add.toString())
            }
        }
        btnCancel?.setOnClickListener {
            // The dialog is dismissed before the callback runs, so the callback sees a dismissed
            // dialog. An exception it throws is logged.
            try {
                dismiss()
                actionCancel(this)
            } catch (add: java.lang.Exception) {
                Log.e("Exception", add.toString())
            }
        }
        // By this point onCreateView has built the view, which every layout method reads through
        // requireView.
        init(message!!)
    }

    /**
     * Replaces the OK handler without the try/catch used in onStart. It has an effect only once
     * onCreateView has set btnAction, and the next onStart puts the build callback back.
     */
    fun setOnOkListener(action: ((action: ActionDialog) -> Unit)) {
        btnAction?.setOnClickListener {
            action(this)
        }
    }

    /**
     * Dismisses before calling the action, as onStart does, but an exception thrown by the action
     * is not caught here.
     */
    fun setOnCancelListener(action: ((action: ActionDialog) -> Unit)) {
        btnCancel?.setOnClickListener {
            dismiss()
            action(this)
        }
    }

    private fun init(message: String) {
        // send and firstTimeExchange share sendMailLayout. Only error receives the message as an
        // argument; warning and result read the message field, which holds the same value.
        when (type) {
            resent -> {
                resentLayout()
            }
            sent -> {
                sentLayout()
            }
            reshuffle -> {
                reshuffleLayout()
            }
            eventCreatedWithExchange -> {
                eventCreatedWithExchangeLayout()
            }
            eventCreated -> {
                eventCreatedLayout()
            }
            eventDelete -> {
                eventDeleteLayout()
            }
            personDelete -> {
                personDeleteLayout()
            }
            store -> {
                storeLayout()
            }
            error -> {
                errorLayout(message)
            }
            send -> {
                sendMailLayout()
            }
            firstTimeExchange -> {
                sendMailLayout()
            }
            resend -> {
                resendMailLayout()
            }
            resendSms -> {
                resendSmsLayout()
            }
            eventLog -> {
                logSent()
            }
            resentToOne -> {
                resentToOne()
            }
            warning -> {
                warningLayout()
            }
            result -> {
                resultLayout()
            }
            save -> {
                personSaveLayout()
            }
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables", "SetTextI18n")
    private fun logSent() {
        // Clears the body text and hides the action button, so only the back button remains, and
        // tapping it dismisses the dialog.
        val imgDialog = requireView().findViewById<ImageView>(R.id.imgDialog)
        imgDialog.setImageResource(R.drawable.ic_mail)

        val lblTitle = requireView().findViewById<TextView>(R.id.lblTitle)
        lblTitle.text = "Log Event Sent"
        val lblContent = requireView().findViewById<TextView>(R.id.lblContent)
        lblContent.text = ""
        btnAction?.visibility = View.GONE
        btnCancel?.text = getString(R.string.back)
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun resentToOne() {
        // Matches resentLayout except for the body string, and this dialog stays cancelable.
        val imgDialog = requireView().findViewById<ImageView>(R.id.imgDialog)
        imgDialog.setImageResource(R.drawable.ic_mail)

        val lblTitle = requireView().findViewById<TextView>(R.id.lblTitle)
        lblTitle.text = requireContext().getText(R.string.title_mail_sent)
        val lblContent = requireView().findViewById<TextView>(R.id.lblContent)
        lblContent.text = requireContext().getText(R.string.mail_resent_to_one)
        btnAction?.visibility = View.GONE
        btnCancel?.text = getString(R.string.back)
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun resentLayout() {
        val imgDialog = requireView().findViewById<ImageView>(R.id.imgDialog)
        imgDialog.setImageResource(R.drawable.ic_mail)

        val lblTitle = requireView().findViewById<TextView>(R.id.lblTitle)
        lblTitle.text = requireContext().getText(R.string.title_mail_sent)
        val lblContent = requireView().findViewById<TextView>(R.id.lblContent)
        lblContent.text = requireContext().getText(R.string.mail_resent)
        btnAction?.visibility = View.GONE
        btnCancel?.text = getString(R.string.back)
        // With the action button hidden and cancel disabled, the back button is the only way to
        // close this dialog.
        isCancelable = false
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun sentLayout() {
        val imgDialog = requireView().findViewById<ImageView>(R.id.imgDialog)
        imgDialog.setImageResource(R.drawable.ic_mail)

        val lblTitle = requireView().findViewById<TextView>(R.id.lblTitle)
        lblTitle.text = requireContext().getText(R.string.title_mail_sent)
        val lblContent = requireView().findViewById<TextView>(R.id.lblContent)
        lblContent.text = requireContext().getText(R.string.mail_sent)

        // lblSmsInfo is made visible only here; the other layouts leave it as the layout file sets
        // it.
        val lblInfoSms = requireView().findViewById<TextView>(R.id.lblSmsInfo)
        lblInfoSms.visibility = View.VISIBLE
        lblInfoSms.text = requireContext().getText(R.string.mail_sent_info)

        btnAction?.visibility = View.GONE
        btnCancel?.text = getString(R.string.back)
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun sendMailLayout() {
        val imgDialog = requireView().findViewById<ImageView>(R.id.imgDialog)
        imgDialog.setImageResource(R.drawable.ic_mail)

        val lblTitle = requireView().findViewById<TextView>(R.id.lblTitle)
        lblTitle.text = requireContext().getText(R.string.title_mail_send)
        val lblContent = requireView().findViewById<TextView>(R.id.lblContent)
        lblContent.text = requireContext().getText(R.string.mail_send)
        btnAction?.visibility = View.VISIBLE
        btnAction?.text = getString(R.string.send)
        btnCancel?.text = getString(R.string.back)
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun resendMailLayout() {
        val imgDialog = requireView().findViewById<ImageView>(R.id.imgDialog)
        imgDialog.setImageResource(R.drawable.ic_mail)

        val lblTitle = requireView().findViewById<TextView>(R.id.lblTitle)
        lblTitle.text = requireContext().getText(R.string.title_mail_resend)
        val lblContent = requireView().findViewById<TextView>(R.id.lblContent)
        lblContent.text = requireContext().getText(R.string.mail_resend)
        btnAction?.visibility = View.VISIBLE
        btnAction?.text = getString(R.string.forward)
        btnCancel?.text = getString(R.string.back)
    }

    @SuppressLint("UseCompatLoadingForDrawables", "SetTextI18n")
    private fun resendSmsLayout() {
        val imgDialog = requireView().findViewById<ImageView>(R.id.imgDialog)
        // Unlike the mail layouts, this one never sets the action button's visibility, so the
        // button keeps whatever visibility the layout file gives it.
        imgDialog.setImageResource(R.drawable.asset_31_2_x)

        val lblTitle = requireView().findViewById<TextView>(R.id.lblTitle)
        // getString returns plain text, while the other layouts use getText, which keeps any
        // styling spans in the resource.
        lblTitle.text = requireContext().getString(R.string.resend_to_one_title)
        val lblContent = requireView().findViewById<TextView>(R.id.lblContent)
        lblContent.text = requireContext().getString(R.string.resend_to_one_content)

        // lblOtherInfo is made visible only by this layout.
        val lblInfo = requireView().findViewById<TextView>(R.id.lblOtherInfo)
        lblInfo.visibility = View.VISIBLE
        lblInfo.text = requireContext().getString(R.string.resend_to_one_other_info)

        btnAction?.text = getString(R.string.send)
        btnCancel?.text = getString(R.string.cancel)
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun reshuffleLayout() {
        val imgDialog = requireView().findViewById<ImageView>(R.id.imgDialog)
        imgDialog.setImageResource(R.drawable.ic_shuffle)

        val lblTitle = requireView().findViewById<TextView>(R.id.lblTitle)
        lblTitle.text = requireContext().getText(R.string.title_mail_reshuffle)
        val lblContent = requireView().findViewById<TextView>(R.id.lblContent)
        lblContent.text = requireContext().getText(R.string.mail_reshuffle)
        btnAction?.visibility = View.VISIBLE
        // The reshuffle title string is reused as the action button label.
        btnAction?.text = getString(R.string.title_mail_reshuffle)
        btnCancel?.text = getString(R.string.cancel)
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun eventCreatedWithExchangeLayout() {
        val imgDialog = requireView().findViewById<ImageView>(R.id.imgDialog)
        imgDialog.setImageResource(R.drawable.ic_gift)

        val lblTitle = requireView().findViewById<TextView>(R.id.lblTitle)

        lblTitle.text = requireContext().getText(R.string.title_event_created)
        val lblContent = requireView().findViewById<TextView>(R.id.lblContent)
        lblContent.text = requireContext().getText(R.string.mail_send_after_event_created)
        btnAction?.visibility = View.VISIBLE
        // Back presses and outside touches no longer close the dialog, so the user leaves through
        // send or through the cancel button labelled with the go_to_events string.
        isCancelable = false
        btnAction?.text = getString(R.string.send)
        btnCancel?.text = getString(R.string.go_to_events)
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun eventCreatedLayout() {
        val imgDialog = requireView().findViewById<ImageView>(R.id.imgDialog)
        imgDialog.setImageResource(R.drawable.ic_gift)

        val lblTitle = requireView().findViewById<TextView>(R.id.lblTitle)

        lblTitle.text = requireContext().getText(R.string.title_event_created)
        val lblContent = requireView().findViewById<TextView>(R.id.lblContent)
        lblContent.text = requireContext().getText(R.string.event_created)
        // The cancel button is hidden and cancel is disabled, so this dialog closes only if
        // actionOk calls dismiss on it.
        btnCancel?.visibility = View.GONE
        btnAction?.visibility = View.VISIBLE
        btnAction?.text = getString(R.string.go_to_events)
        isCancelable = false
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun eventDeleteLayout() {
        val imgDialog = requireView().findViewById<ImageView>(R.id.imgDialog)
        imgDialog.setImageResource(R.drawable.ic_delete)

        val lblTitle = requireView().findViewById<TextView>(R.id.lblTitle)
        lblTitle.text = requireContext().getText(R.string.title_event_delete)
        val lblContent = requireView().findViewById<TextView>(R.id.lblContent)
        lblContent.text = requireContext().getText(R.string.confirm_delete_event)

        btnCancel?.visibility = View.VISIBLE
        btnAction?.visibility = View.VISIBLE
        // The red delete background is applied but never reset; each dialog instance shows a
        // single type, so it never carries over to another layout.
        btnAction?.setBackgroundResource(R.drawable.background_event_delete)
        btnAction?.text = getString(R.string.delete)
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun personDeleteLayout() {
        val imgDialog = requireView().findViewById<ImageView>(R.id.imgDialog)
        imgDialog.setImageResource(R.drawable.ic_delete_person)

        val lblTitle = requireView().findViewById<TextView>(R.id.lblTitle)
        lblTitle.text = requireContext().getText(R.string.title_person_delete)
        val lblContent = requireView().findViewById<TextView>(R.id.lblContent)
        lblContent.text = requireContext().getText(R.string.confirm_delete_person)

        btnCancel?.visibility = View.VISIBLE
        btnAction?.visibility = View.VISIBLE
        // Same button styling as the event delete dialog, with only the icon and texts differing.
        btnAction?.setBackgroundResource(R.drawable.background_event_delete)
        btnAction?.text = getString(R.string.delete)
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun personSaveLayout() {
        val imgDialog = requireView().findViewById<ImageView>(R.id.imgDialog)
        imgDialog.setImageResource(R.drawable.ic_delete_person)

        // The icon is assigned and then hidden, so this type shows no image; storeLayout and
        // errorLayout do the same.
        imgDialog.visibility = View.GONE

        val lblTitle = requireView().findViewById<TextView>(R.id.lblTitle)
        lblTitle.text = requireContext().getText(R.string.title_event_save)
        val lblContent = requireView().findViewById<TextView>(R.id.lblContent)
        lblContent.text = requireContext().getText(R.string.confirm_save_event)

        btnCancel?.visibility = View.VISIBLE
        btnAction?.visibility = View.VISIBLE
        btnAction?.text = getString(R.string.save)
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun storeLayout() {
        val imgDialog = requireView().findViewById<ImageView>(R.id.imgDialog)
        imgDialog.setImageResource(R.drawable.ic_delete_person)
        imgDialog.visibility = View.GONE
        val lblTitle = requireView().findViewById<TextView>(R.id.lblTitle)
        lblTitle.text = requireContext().getText(R.string.title_event_rate)
        val lblContent = requireView().findViewById<TextView>(R.id.lblContent)
        lblContent.text = requireContext().getText(R.string.confirm_rate)

        btnCancel?.visibility = View.VISIBLE
        btnAction?.visibility = View.VISIBLE
        btnAction?.text = getString(R.string.rate)
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun errorLayout(message: String) {
        val imgDialog = requireView().findViewById<ImageView>(R.id.imgDialog)
        imgDialog.setImageResource(R.drawable.ic_delete_person)

        imgDialog.visibility = View.GONE

        val lblTitle = requireView().findViewById<TextView>(R.id.lblTitle)
        lblTitle.text = requireContext().getText(R.string.title_event_error)
        val lblContent = requireView().findViewById<TextView>(R.id.lblContent)

        // The body is the message given to build, or empty when the overload without a message was
        // used.
        lblContent.text = message

        btnCancel?.visibility = View.VISIBLE
        btnCancel?.text = getString(R.string.accept)

        // Only the accept button remains, and it dismisses before calling actionCancel.
        btnAction?.visibility = View.GONE
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun warningLayout() {
        val imgDialog = requireView().findViewById<ImageView>(R.id.imgDialog)
        imgDialog.setImageResource(R.drawable.ic_mail)

        imgDialog.visibility = View.GONE
        val lblTitle = requireView().findViewById<TextView>(R.id.lblTitle)
        lblTitle.text = requireContext().getText(R.string.app_name)
        val lblContent = requireView().findViewById<TextView>(R.id.lblContent)

        // Reads the field rather than taking a parameter; after onStart it is never null, though
        // it may be empty.
        lblContent.text = message
        btnAction?.visibility = View.VISIBLE
        btnAction?.text = getString(R.string.accept)
        btnCancel?.text = getString(R.string.cancel)
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun resultLayout() {
        val imgDialog = requireView().findViewById<ImageView>(R.id.imgDialog)
        imgDialog.setImageResource(R.drawable.ic_gift)

        val lblTitle = requireView().findViewById<TextView>(R.id.lblTitle)
        lblTitle.text = requireContext().getText(R.string.result)
        val lblContent = requireView().findViewById<TextView>(R.id.lblContent)

        lblContent.text = message
        btnAction?.visibility = View.VISIBLE
        btnAction?.text = getString(R.string.accept)
        // Only the accept button is left, which routes to actionOk; the cancel label set next
        // stays unseen while the button is hidden.
        btnCancel?.visibility = View.GONE
        btnCancel?.text = getString(R.string.cancel)
    }

    companion object {
        /**
         * Values passed as type to build. Each must stay distinct, since init matches them with a
         * when expression and the first equal branch wins.
         */
        const val resent = 0
        const val sent = 1
        const val reshuffle = 2
        const val send = 3
        const val eventCreatedWithExchange = 4
        const val eventCreated = 5
        const val eventDelete = 6
        const val personDelete = 7
        const val firstTimeExchange = 8
        const val save = 9
        const val resend = 10
        const val error = 11
        const val store = 12
        const val resendSms = 13
        const val resentToOne = 14
        const val resendMailToOne = 15
        const val warning = 16
        const val result = 17
        const val eventLog = 18
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // A non-null bundle means the system is restoring this fragment, so build never ran on
        // this instance, and the callbacks and type are unset.
        if (savedInstanceState != null) dismiss()

        // Window.setLayout takes a width and a height in pixels, so this size does not scale with
        // screen density.
        dialog.window?.setLayout(1000, 1000)

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Both buttons are looked up once and kept in fields, because onStart, the two listener
        // setters and every layout method use them.
        val view = inflater.inflate(R.layout.dialog_info, container, true)
        btnAction = view.findViewById(R.id.btnSend)
        btnCancel = view.findViewById(R.id.btnCancel)
        return view
    }
}
