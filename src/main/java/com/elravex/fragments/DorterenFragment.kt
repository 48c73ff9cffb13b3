package com.elravex.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.app.Fragment
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Build
import com.elravex.R
import com.elravex.common.DorterenLogger
import com.elravex.common.releasedWith

/**
 * This class should be extended by all fragments so we have all basic functionalities.
 */
abstract class DorterenFragment : Fragment() {
    /**
     * Show a dialog with just a message displayed and a button to hide it.
     * This works like javascript alert(..)
     *
     * @param message the message to display in the dialog
     */
    fun showSimpleDialog(message: String) {
        // Override Dorteren theme with material one when using material
        // themes
        val pxlMBuilder: AlertDialog.Builder?
        pxlMBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && useMaterialDialogTheme()) {
            // The material theme constant is only used from Lollipop on, and only when the
            // subclass asks for it; otherwise the builder uses the activity default.
            AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
        } else {
            AlertDialog.Builder(activity)
        }

        // Set title
        pxlMBuilder.setTitle(null)

        // Set accept button
        pxlMBuilder.setPositiveButton(resources.getString(R.string.ok)) { pxlDialogInterface, which -> pxlDialogInterface.dismiss() }

        // Set message
        pxlMBuilder.setMessage(message)

        // Dismiss dialog if currently visible
        pxlMSimpleDialog?.let { if (it.isShowing) it.dismiss() }

        // Prepare dialog
        pxlMSimpleDialog = pxlMBuilder.create()

        // Show dialog
        pxlMSimpleDialog!!.show()
    }

    /**
     * Show a dialog with a message displayed and two buttons to hide it.
     * This works like javascript confirm(..)
     *
     *
     * The buttons are yes/no
     *
     * @param message        the message to display in the dailog
     * @param yesListener    the listener that will be notified when the user clicks the yes button
     * @param noListener     the listener that will be notified when the user clicks the no button
     * @param resId          if -1, ignores it, if not use that resId as the dialog theme
     */
    fun showSimpleDialog(message: String, yesListener: DialogInterface.OnClickListener,
                         noListener: DialogInterface.OnClickListener, resId: Int) {
        // Override Dorteren theme with material one when using material
        // themes
        val pxlMBuilder: AlertDialog.Builder?
        pxlMBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && useMaterialDialogTheme()) {
            // When the material check passes, resId is ignored even if it is not -1; the custom
            // theme is only used below that check.
            AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
        } else if (resId != -1) {
            // resId is passed straight to the builder as the dialog theme; -1 means no theme is
            // given and the builder default is used.
            AlertDialog.Builder(activity, resId)
        } else {
            AlertDialog.Builder(activity)
        }

        // Set title
        pxlMBuilder.setTitle(null)

        // Set accept button
        pxlMBuilder.setPositiveButton(resources.getString(R.string.yes), yesListener)

        // Set cancel button
        pxlMBuilder.setNegativeButton(resources.getString(R.string.no), noListener)

        // Set message
        pxlMBuilder.setMessage(message)

        // Dismiss dialog if currently visible
        pxlMSimpleDialog?.let { if (it.isShowing) it.dismiss() }

        // Prepare dialog
        pxlMSimpleDialog = pxlMBuilder.create()

        // Show dialog
        pxlMSimpleDialog!!.show()
    }

    /**
     * Whether the material dialog theme should be used
     *
     * @return true if is using material theme, false otherwise
     */
    abstract fun useMaterialDialogTheme(): Boolean

    /**
     * Show a dialog with a message, ok button and no button.
     *
     * @param message        the message to display
     * @param okText the title for the actionOk button
     * @param cancelText the title for the actionCancel button, no cancel button if null or empty
     * @param okListener     ok button listener
     * @param cancelListener   cancel button listener
     */
    fun showSimpleDialog(message: String, okListener: DialogInterface.OnClickListener,
                         cancelListener: DialogInterface.OnClickListener, okText: String, cancelText: String?) {
        // This variant never applies the material theme, whatever useMaterialDialogTheme returns.
        val pxlMBuilder = AlertDialog.Builder(activity)

        // Set title
        pxlMBuilder.setTitle(null)

        // Set ok button
        pxlMBuilder.setPositiveButton(okText, okListener)

        // Set cancel button
        if (cancelText != null && cancelText.isNotEmpty()) {
            // A null or empty cancelText leaves the dialog with only the positive button;
            // cancelListener is then never used.
            pxlMBuilder.setNegativeButton(cancelText, cancelListener)
        }

        // Set message
        pxlMBuilder.setMessage(message)

        // Dismiss dialog if currently visible
        pxlMSimpleDialog?.let { if (it.isShowing) it.dismiss() }

        // Prepare dialog
        pxlMSimpleDialog = pxlMBuilder.create()

        // Show dialog
        pxlMSimpleDialog!!.show()
    }

    /**
     * Show a dialog with a message, ok button and cancel button.
     *
     * @param message        the message to display
     * @param okText the title for the actionOk button
     * @param cancelText the title for the actionCancel button, no cancel button if null or empty
     * @param okListener     ok button listener
     * @param cancelListener   cancel button listener
     * @param colorOk        the color to use for the positive button
     * @param colorCancel    the color to use for the negative button
     */
    fun showSimpleDialog(message: String, okListener: DialogInterface.OnClickListener,
                         cancelListener: DialogInterface.OnClickListener, okText: String, cancelText: String?, colorOk: Int,
                         colorCancel: Int) {
        // Like the variant above, this one always uses the default builder theme.
        val pxlMBuilder = AlertDialog.Builder(activity)

        // Set title
        pxlMBuilder.setTitle(null)

        // Set ok button
        pxlMBuilder.setPositiveButton(okText, okListener)

        // Set cancel button
        if (cancelText != null && cancelText.isNotEmpty()) {
            // The same rule applies here: only a non-empty cancelText adds the negative button.
            pxlMBuilder.setNegativeButton(cancelText, cancelListener)
        }

        // Set message
        pxlMBuilder.setMessage(message)

        // Dismiss dialog if currently visible
        pxlMSimpleDialog?.let { if (it.isShowing) it.dismiss() }

        // Prepare dialog
        val pxlAlert = pxlMBuilder.create()

        // The dialog is stored in the companion object before show(), so the next showSimpleDialog
        // call from any fragment can dismiss it, even if show() throws.
        pxlMSimpleDialog = pxlAlert

        // Alert dialog must be shown before its buttons can be modified
        pxlMSimpleDialog!!.show()

        // Change color of positive and negative button
        pxlAlert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(colorOk)

        // Same test as when the negative button was added: with a null or empty cancelText no
        // negative button is set, so its color is only applied when the button was added.
        if (cancelText != null && cancelText.isNotEmpty()) {
            pxlAlert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(colorCancel)
        }
    }

    /**
     * Show a dialog with just a message displayed and a button to hide it.
     * This works like javascript alert(..)
     *
     * @param message        the message to display in the dailog
     * @param okListener     the method you wish to execute on ok
     */
    fun showSimpleDialog(message: String, okListener: DialogInterface.OnClickListener) {
        // Override Dorteren theme with material one when using material
        // themes
        val pxlMBuilder: AlertDialog.Builder?
        pxlMBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && useMaterialDialogTheme()) {
            // Same theme choice as in the other alert variants: the material theme needs Lollipop
            // or later and useMaterialDialogTheme returning true.
            AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
        } else {
            AlertDialog.Builder(activity)
        }

        // Set title
        pxlMBuilder.setTitle(null)

        // Set accept button
        pxlMBuilder.setPositiveButton(resources.getString(R.string.ok), okListener)

        // Set message
        pxlMBuilder.setMessage(message)

        // Dismiss dialog if currently visible
        pxlMSimpleDialog?.let { if (it.isShowing) it.dismiss() }

        // Prepare dialog
        pxlMSimpleDialog = pxlMBuilder.create()

        // Show dialog
        pxlMSimpleDialog!!.show()
    }

    /**
     * Both dialog slots are shared by every DorterenFragment instance, so at most one simple
     * dialog and one progress dialog are tracked across all fragments, and a new one replaces the
     * previous one.
     */
    companion object {
        /**
         * Save the dialog so we can dismiss it if a new one is shown.
         */
        private var pxlMSimpleDialog: Dialog? = null

        /**
         * Save the dialog with the wait message so we can dismiss it if opening a new one
         */
        private var pxlMProgressDialog: ProgressDialog? = null
    }

    /**
     * Show a dialog with the wait message that can't be canceled
     */
    fun showProgressDialog(message: String) {
        // Any progress dialog still showing is dismissed before the stored one is replaced, so the
        // old one is not left on screen with no tracked reference.
        pxlMProgressDialog?.let { if (it.isShowing) it.dismiss() }

        // Show progress dialog
        pxlMProgressDialog = ProgressDialog.show(activity, null, message)
    }

    /**
     * Close the progress dialog
     */
    fun clearProgressDialog() {
        // Clear progress dialog which is being currently displayed
        try {
            // Unlike the other dismiss calls, this one is wrapped so that a failure while
            // dismissing is logged and not thrown to the caller.
            pxlMProgressDialog?.let { if (it.isShowing) it.dismiss() }
        } catch (pxlE: Exception) {
            // The error is only logged; the stored reference is kept as it was.
            DorterenLogger.logError(pxlE)
        }

    }

    /**
     * The shared slots outlive the activity, so once it is destroyed the dialogs shown on it are
     * dismissed and let go.
     */
    override fun onDestroy() {
        if (activity?.isDestroyed == true) {
            pxlMSimpleDialog = pxlMSimpleDialog.releasedWith(activity)
            pxlMProgressDialog = pxlMProgressDialog.releasedWith(activity)
        }
        super.onDestroy()
    }
}
