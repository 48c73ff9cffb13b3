/*
 * Shows alert and progress dialogs for fragments, holding one simple-dialog slot and one
 * progress-dialog slot in the companion object, so every instance of every subclass shares them.
 * Each simple-dialog overload builds an AlertDialog, dismisses whatever dialog in the slot is
 * still showing, stores the new one and shows it, so a newer dialog replaces an older one. The
 * View-listener overloads depend on that slot: they call a DialogInterface overload first and then
 * fetch the shown dialog's buttons from it. onDestroy releases both slots, but only once the
 * hosting activity is destroyed.
 */
package com.elravex.fragments

import android.R.style
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.view.View
import androidx.fragment.app.Fragment
import com.elravex.R
import com.elravex.common.DorterenErrors
import com.elravex.common.releasedWith

abstract class DorterenFragmentV4 : Fragment() {
    companion object {
        /**
         * Shared by all instances; it keeps the last dialog created even after that dialog has
         * been dismissed, until onDestroy releases it.
         */
        protected var pxlMSimpleDialog: Dialog? = null
        protected var pxlMProgressDialog: ProgressDialog? = null
    }

    /**
     * Read only on API 21 (LOLLIPOP) and above; a true result selects the light Material alert
     * theme, and otherwise the builder uses the activity's default dialog theme.
     */
    abstract fun useMaterialDialogTheme(): Boolean

    fun showSimpleDialog(message: String) {
        val builder = if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP && useMaterialDialogTheme()) {
            AlertDialog.Builder(activity, style.Theme_Material_Light_Dialog_Alert)
        } else AlertDialog.Builder(
            activity
        )
        builder.setTitle(R.string.app_name)
        // The only action is to dismiss, so this overload suits plain notices with no follow-up.
        builder.setPositiveButton(
            resources.getString(android.R.string.ok),
            { dialog, which -> dialog.dismiss() })
        builder.setMessage(message)

        // The old dialog is dismissed before the slot is overwritten, because once the reference
        // is replaced it could no longer be closed through this class.
        if (pxlMSimpleDialog != null) {
            if (pxlMSimpleDialog!!.isShowing) {
                pxlMSimpleDialog!!.dismiss()
            }
        }
        pxlMSimpleDialog = builder.create()
        pxlMSimpleDialog!!.show()
    }

    /**
     * The View listeners are set on the shown dialog's buttons, so a tap does not close the dialog
     * by itself: the caller decides.
     */
    fun showSimpleDialog(message: String, okListener: View.OnClickListener) {
        // The no-op listener only makes the positive button exist. getButton returns the button
        // only after the dialog has been shown, which the delegate has already done, so the View
        // listener installed next replaces the default click handling.
        showSimpleDialog(message, DialogInterface.OnClickListener { _, _ -> })
        (pxlMSimpleDialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(okListener)
    }

    fun showSimpleDialog(
        message: String,
        okListener: View.OnClickListener,
        cancelListener: View.OnClickListener,
        okText: String,
        cancelText: String
    ) {
        // The six-argument overload is called with cancelable true and has already shown the
        // dialog, so both buttons can be fetched and their View listeners replaced.
        showSimpleDialog(message, DialogInterface.OnClickListener { _, _ -> }, DialogInterface.OnClickListener { _, _ -> }, okText, cancelText, true)
        (pxlMSimpleDialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(okListener)
        (pxlMSimpleDialog as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(cancelListener)
    }

    fun showSimpleDialog(message: String, okListener: DialogInterface.OnClickListener) {
        val builder = if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP && useMaterialDialogTheme()) {
            AlertDialog.Builder(activity, style.Theme_Material_Light_Dialog_Alert)
        } else AlertDialog.Builder(
            activity
        )
        builder.setTitle(R.string.app_name)
        builder.setPositiveButton(android.R.string.ok, okListener)
        builder.setMessage(message)

        if (pxlMSimpleDialog != null) {
            if (pxlMSimpleDialog!!.isShowing) {
                pxlMSimpleDialog!!.dismiss()
            }
        }
        pxlMSimpleDialog = builder.create()
        pxlMSimpleDialog!!.show()
    }

    /**
     * Same as the previous overload, but the caller supplies the button text and the dialog cannot
     * be cancelled.
     */
    fun showSimpleDialog(message: String, okButton: String, okListener: DialogInterface.OnClickListener) {
        val builder = if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP && useMaterialDialogTheme()) {
            AlertDialog.Builder(activity, style.Theme_Material_Light_Dialog_Alert)
        } else AlertDialog.Builder(
            activity
        )
        builder.setTitle(R.string.app_name)
        builder.setPositiveButton(okButton, okListener)
        builder.setMessage(message)

        if (pxlMSimpleDialog != null) {
            if (pxlMSimpleDialog!!.isShowing) {
                pxlMSimpleDialog!!.dismiss()
            }
        }
        pxlMSimpleDialog = builder.create()
        // Not cancelable, so the back key and taps outside the dialog do not close it; only the
        // positive button's listener can act.
        pxlMSimpleDialog!!.setCancelable(false)
        pxlMSimpleDialog!!.show()
    }

    /**
     * resId is a dialog theme used only when the Material theme is not chosen; -1 means the
     * builder's default theme.
     */
    fun showSimpleDialog(
        message: String,
        yesListener: DialogInterface.OnClickListener,
        noListener: DialogInterface.OnClickListener,
        resId: Int
    ) {
        val builder = if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP && useMaterialDialogTheme()) {
            AlertDialog.Builder(activity, style.Theme_Material_Light_Dialog_Alert)
        } else if (resId != -1) {
            AlertDialog.Builder(activity, resId)
        } else {
            AlertDialog.Builder(activity)
        }
        // Unlike the overloads that set the app name as the title, this yes/no dialog shows only
        // its message.
        builder.setTitle(null)

        builder.setPositiveButton(resources.getString(R.string.yes), yesListener)

        builder.setNegativeButton(resources.getString(R.string.no), noListener)

        builder.setMessage(message)

        if (pxlMSimpleDialog != null) {
            if (pxlMSimpleDialog!!.isShowing) {
                pxlMSimpleDialog!!.dismiss()
            }
        }
        pxlMSimpleDialog = builder.create()
        pxlMSimpleDialog!!.show()
    }

    fun showSimpleDialog(
        message: String,
        okListener: DialogInterface.OnClickListener,
        cancelListener: DialogInterface.OnClickListener,
        okText: String,
        cancelText: String?,
        colorOk: Int,
        colorCancel: Int
    ) {
        val builder =
            if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP && useMaterialDialogTheme()) {
                AlertDialog.Builder(activity, style.Theme_Material_Light_Dialog_Alert)
            } else {
                AlertDialog.Builder(activity)
            }
        builder.setTitle(null)
        builder.setPositiveButton(okText, okListener)
        // The negative button is added only for non-empty text, so null or "" gives a dialog with
        // just the positive button.
        if (cancelText != null && cancelText.isNotEmpty()) {
            builder.setNegativeButton(cancelText, cancelListener)
        }
        builder.setMessage(message)
        val dialog = builder.create()
        if (pxlMSimpleDialog != null) {
            if (pxlMSimpleDialog!!.isShowing) {
                pxlMSimpleDialog!!.dismiss()
            }
        }
        pxlMSimpleDialog = dialog
        pxlMSimpleDialog!!.show()
        // Colors are set after show() because getButton returns the buttons only once the dialog
        // has been shown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(colorOk)
        // Repeats the check above so the negative button is only recolored when it was actually
        // added.
        if (cancelText != null && !cancelText.isEmpty()) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(colorCancel)
        }
    }

    fun showSimpleDialog(
        message: String,
        okListener: DialogInterface.OnClickListener,
        cancelListener: DialogInterface.OnClickListener,
        okText: String,
        cancelText: String?,
        cancelable: Boolean
    ) {
        val builder =
            if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP && useMaterialDialogTheme()) {
                AlertDialog.Builder(activity, style.Theme_Material_Light_Dialog_Alert)
            } else {
                AlertDialog.Builder(activity)
            }
        builder.setTitle(R.string.app_name)
        builder.setMessage(message)
        // When false, the back key and outside taps leave the dialog open.
        builder.setCancelable(cancelable)
        builder.setPositiveButton(okText, okListener)
        if (cancelText != null && cancelText.isNotEmpty()) {
            builder.setNegativeButton(cancelText, cancelListener)
        }
        if (pxlMSimpleDialog != null) {
            if (pxlMSimpleDialog!!.isShowing) {
                pxlMSimpleDialog!!.dismiss()
            }
        }
        pxlMSimpleDialog = builder.create()
        pxlMSimpleDialog!!.show()
    }

    /**
     * The four error helpers route through the one-argument overload, so each replaces any simple
     * dialog already showing.
     */
    fun showNoInternetDialog() {
        val message = getString(R.string.error_no_internet)
        showSimpleDialog(message)
    }

    fun showTimeoutDialog() {
        val message = getString(R.string.error_timeout)
        showSimpleDialog(message)
    }

    fun showServerError() {
        val message = getString(R.string.error_server)
        showSimpleDialog(message)
    }

    fun showUnknownError() {
        val message = getString(R.string.error_unknown)
        showSimpleDialog(message)
    }

    /**
     * The progress slot is separate from the simple-dialog slot, so a progress dialog and an alert
     * can be visible together.
     */
    fun showProgressDialog(message: String) {
        if (pxlMProgressDialog != null) {
            if (pxlMProgressDialog!!.isShowing) {
                pxlMProgressDialog!!.dismiss()
            }
        }
        // ProgressDialog.show creates and shows the dialog in one call, with no title.
        pxlMProgressDialog = ProgressDialog.show(activity, null, message)
    }

    /**
     * The slot keeps its reference after dismissal, and any exception thrown while dismissing is
     * logged rather than rethrown.
     */
    fun clearProgressDialog() {
        try {
            if (pxlMProgressDialog != null) {
                if (pxlMProgressDialog!!.isShowing) {
                    pxlMProgressDialog!!.dismiss()
                }
            }
        } catch (e: Exception) {
            DorterenErrors.printException(e)
        }
    }

    /**
     * The shared slots outlive the activity, so once it is destroyed the dialogs shown on it are
     * dismissed and let go.
     */
    override fun onDestroy() {
        // The check skips a fragment destroyed while its activity lives on, so dialogs shown on
        // that activity remain open.
        if (activity?.isDestroyed == true) {
            pxlMSimpleDialog = pxlMSimpleDialog.releasedWith(activity)
            pxlMProgressDialog = pxlMProgressDialog.releasedWith(activity)
        }
        super.onDestroy()
    }
}
