/*
 * Gives bottom-sheet fragments helpers that build and show alert dialogs and a progress dialog on
 * the hosting activity. Each alert overload picks a builder theme the same way, fills in title,
 * message and buttons, dismisses whatever dialog is showing in the shared simple-dialog slot, then
 * stores and shows the new one. The two slots live in the companion object, so every instance of
 * every subclass reads and replaces the same pair. The fragment must be attached while these run,
 * because the builders cast activity to Context and read resources. On destroy, once the activity
 * is gone, both slots are passed through releasedWith.
 */
package com.elravex.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.elravex.R
import com.elravex.common.DorterenErrors
import com.elravex.common.releasedWith

abstract class DorterenBottomSheetFragmentV4 : BottomSheetDialogFragment() {
    /**
     * Read each time a builder is made: true picks the platform Material light alert theme on API
     * 21 and above, false keeps the activity's default dialog theme.
     */
    abstract fun useMaterialDialogTheme() : Boolean

    companion object {
        /**
         * As a companion member this is a single static slot, so a progress dialog shown from one
         * fragment is dismissed and replaced when any other fragment calls showProgressDialog.
         */
        protected var pxlMProgressDialog : ProgressDialog? = null
        /**
         * Every showSimpleDialog overload writes here, so a new alert from any fragment closes the
         * one another fragment put here.
         */
        protected var pxlMSimpleDialog : Dialog? = null
    }

    /**
     * Each of these error helpers resolves a string resource and passes it to the one-argument
     * overload, which shows the app name as title and an OK button that only dismisses.
     */
    fun showNoInternetDialog() {
        val errorMsg = getString(R.string.error_no_internet)
        showSimpleDialog(errorMsg)
    }

    fun showTimeoutDialog() {
        val errorMsg = getString(R.string.error_timeout)
        showSimpleDialog(errorMsg)
    }

    fun showServerError() {
        val errorMsg = getString(R.string.error_server)
        showSimpleDialog(errorMsg)
    }

    fun showUnknownError() {
        val errorMsg = getString(R.string.error_unknown)
        showSimpleDialog(errorMsg)
    }

    fun showSimpleDialog(message: String) {
        val builder: AlertDialog.Builder

        // Both conditions must hold for the Material theme; on API 21 with useMaterialDialogTheme
        // false, the plain builder is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && useMaterialDialogTheme()) {
            builder = AlertDialog.Builder(activity as Context, android.R.style.Theme_Material_Light_Dialog_Alert)
        } else {
            builder = AlertDialog.Builder(activity as Context)
        }

        builder.setTitle(R.string.app_name)
        builder.setPositiveButton(resources.getString(android.R.string.ok)) { dialog, _ -> dialog.dismiss() }
        builder.setMessage(message)
        // Only a dialog that is still showing is dismissed; a dismissed or never-shown one is
        // simply overwritten.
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
        // Delegates to the overload taking a DialogInterface listener, which creates and shows the
        // dialog; getButton returns the button only after that, so the View listener must be set
        // afterwards.
        showSimpleDialog(message, DialogInterface.OnClickListener { _, _ -> })
        (pxlMSimpleDialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(okListener)
    }

    fun showSimpleDialog(message: String, okListener: View.OnClickListener, cancelListener: View.OnClickListener,
                         okText: String, cancelText: String) {
        // Delegates to the six-argument overload with no-op listeners and cancelable true; once it
        // has shown the dialog, both button listeners are replaced.
        showSimpleDialog(message, DialogInterface.OnClickListener { _, _ -> }, DialogInterface.OnClickListener { _, _ -> }, okText, cancelText, true)
        (pxlMSimpleDialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(okListener)
        (pxlMSimpleDialog as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(cancelListener)
    }

    fun showSimpleDialog(message: String, okListener: DialogInterface.OnClickListener,
                         cancelListener: DialogInterface.OnClickListener, okText: String,
                         cancelText: String?, colorOk: Int, colorCancel: Int) {
        val builder: AlertDialog

        val dialogBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && useMaterialDialogTheme()) {
            AlertDialog.Builder(activity as Context, android.R.style.Theme_Material_Light_Dialog_Alert)
        } else {
            AlertDialog.Builder(activity as Context)
        }

        // Unlike most overloads, this one shows no title.
        dialogBuilder.setTitle(null)
        dialogBuilder.setPositiveButton(okText, okListener)
        // A null or empty cancelText gives a single-button dialog; for example, "" leaves only the
        // OK button.
        if (cancelText != null && cancelText.isNotEmpty()) {
            dialogBuilder.setNegativeButton(cancelText, cancelListener)
        }

        dialogBuilder.setMessage(message)
        builder = dialogBuilder.create()

        val dialog: AlertDialog

        if (pxlMSimpleDialog != null) {
            if (pxlMSimpleDialog!!.isShowing) {
                pxlMSimpleDialog!!.dismiss()
            }
        }

        pxlMSimpleDialog = dialogBuilder.create()
        dialog = pxlMSimpleDialog!! as AlertDialog

        // Text colours are applied after show() because the dialog's buttons are created only when
        // it is first shown.
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(colorOk)
        // Uses the same guard as the builder, so only a negative button that was added gets a
        // colour.
        if (cancelText != null && cancelText.isNotEmpty()) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(colorCancel);
        }
    }

    fun showSimpleDialog(message: String, okListener: DialogInterface.OnClickListener,cancelListener: DialogInterface.OnClickListener,
                         okText: String, cancelText: String?, cancelable: Boolean) {
        val dialogBuilder = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && useMaterialDialogTheme()) {
            AlertDialog.Builder(activity as Context, android.R.style.Theme_Material_Light_Dialog_Alert)
        } else {
            AlertDialog.Builder(activity as Context)
        }

        dialogBuilder.setTitle(R.string.app_name)
        dialogBuilder.setMessage(message)
        // With cancelable false, the back key and taps outside do not close the dialog, so only
        // its buttons can.
        dialogBuilder.setCancelable(cancelable)
        dialogBuilder.setPositiveButton(okText, okListener)
        if (cancelText != null && cancelText.isNotEmpty())
            dialogBuilder.setNegativeButton(cancelText, cancelListener)

        if (pxlMSimpleDialog != null) {
            if (pxlMSimpleDialog!!.isShowing) {
                pxlMSimpleDialog!!.dismiss()
            }
        }
        pxlMSimpleDialog = dialogBuilder.create()
        pxlMSimpleDialog!!.show()
    }

    fun showSimpleDialog(message: String, okButton: String, okListener: DialogInterface.OnClickListener) {
        val builder: AlertDialog.Builder

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && useMaterialDialogTheme()) {
            builder = AlertDialog.Builder(activity as Context, android.R.style.Theme_Material_Light_Dialog_Alert)
        } else {
            builder = AlertDialog.Builder(activity as Context)
        }

        builder.setTitle(R.string.app_name)
        builder.setPositiveButton(okButton, okListener)
        builder.setMessage(message)

        if (pxlMSimpleDialog != null) {
            if (pxlMSimpleDialog!!.isShowing) {
                pxlMSimpleDialog!!.dismiss()
            }
        }
        pxlMSimpleDialog = builder.create()
        // Set on the created dialog, so this OK-only dialog always ignores back presses and
        // outside taps.
        pxlMSimpleDialog!!.setCancelable(false)

        pxlMSimpleDialog!!.show()
    }

    fun showSimpleDialog(message: String, okListener: DialogInterface.OnClickListener) {
        var builder: AlertDialog.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && useMaterialDialogTheme()) {
            AlertDialog.Builder(activity as Context, android.R.style.Theme_Material_Light_Dialog_Alert)
        } else {
            AlertDialog.Builder(activity as Context)
        }

        builder.setTitle(R.string.app_name)
        // Button text comes from the platform's own ok string id.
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

    fun showSimpleDialog(message: String, yesListener: DialogInterface.OnClickListener,
                         noListener: DialogInterface.OnClickListener, resId : Int) {
        val builder: AlertDialog.Builder

        // The Material theme wins whenever it applies, and resId is used only otherwise: on API 21
        // with opt-in, resId is ignored; with opt-out and resId = -1, the default theme is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && useMaterialDialogTheme()) {
            builder = AlertDialog.Builder(activity as Context, android.R.style.Theme_Material_Light_Dialog_Alert)
        } else if(resId != -1) {
            builder = AlertDialog.Builder(activity as Context, resId)
        } else {
            builder = AlertDialog.Builder(activity as Context)
        }

        // No title, with yes and no labels taken from the app's string resources.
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

    fun showProgressDialog(message: String) {
        if (pxlMProgressDialog != null) {
            if (pxlMProgressDialog!!.isShowing) {
                pxlMProgressDialog!!.dismiss()
            }
        }
        // ProgressDialog.show builds and shows the dialog in one call with no title, and the
        // result replaces the shared slot.
        pxlMProgressDialog = ProgressDialog.show(activity as Context, null, message)
    }

    fun clearProgressDialog() {
        // Any exception thrown while checking or dismissing is passed to
        // DorterenErrors.printException instead of reaching the caller.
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
        // The safe call yields null once the fragment is detached, and null == true is false, so
        // the slots are kept then, as they are when only the fragment goes away while its activity
        // lives.
        if (activity?.isDestroyed == true) {
            pxlMSimpleDialog = pxlMSimpleDialog.releasedWith(activity)
            pxlMProgressDialog = pxlMProgressDialog.releasedWith(activity)
        }
        // The slots are released before the superclass tears down the fragment.
        super.onDestroy()
    }

}
