/*
 * A base activity that gives every subclass one shared "simple" alert dialog slot and one shared
 * progress dialog slot, so that at most one of each is tracked at a time. Each showSimpleDialog
 * overload builds an AlertDialog with the same title and theme choice. It dismisses whatever the
 * shared slot currently shows, then stores and shows the new dialog. The overloads that take View
 * listeners delegate first and then swap the button handlers on the shown instance. onDestroy
 * releases both slots, and Up navigation pops the fragment back stack before falling back to the
 * default behaviour.
 */
package com.elravex.activities

import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Build
import android.view.View
import androidx.annotation.StyleRes
import androidx.appcompat.app.AppCompatActivity
import com.elravex.R
import com.elravex.common.DorterenLogger
import com.elravex.common.releasedWith

abstract class DorterenActivity : AppCompatActivity() {

  /**
   * Overridden by all activities to decide how dialogs are themed.
   *
   * @return true to build dialogs with the Material light alert theme (API 21+)
   */
  abstract fun useMaterialDialogTheme(): Boolean
  companion object {
    /**
     * These live in the companion object, so they are shared by every instance of every subclass;
     * a show call from one activity replaces and dismisses a dialog that another activity put up.
     */
    protected var pxlMProgressDialog: ProgressDialog? = null
    protected var pxlMSimpleDialog: Dialog? = null
  }


  /**
   * The View listeners are set on the shown dialog's buttons, so a tap does not close the dialog by
   * itself: the caller decides.
   */
  fun showSimpleDialog(message: String, okListener: View.OnClickListener, cancelListener: View.OnClickListener, okText: String, cancelText: String) {
    // No-op DialogInterface listeners are passed so that both buttons get created; cancelText must
    // be non-empty here, because the negative button only exists then and getButton is called on
    // it right after.
    showSimpleDialog(message, DialogInterface.OnClickListener { _, _ -> }, DialogInterface.OnClickListener { _, _ -> }, okText, cancelText)
    (pxlMSimpleDialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(okListener)
    (pxlMSimpleDialog as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(cancelListener)
  }

  fun showSimpleDialog(message: String, okListener: View.OnClickListener) {
    // This overload builds a non-cancelable dialog with a single OK button, whose click handler is
    // then replaced by okListener.
    showSimpleDialog(message, DialogInterface.OnClickListener { _, _ -> })
    (pxlMSimpleDialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(okListener)
  }


  fun showSimpleDialog(message: String, okListener: DialogInterface.OnClickListener, cancelListener: DialogInterface.OnClickListener, okText: String, cancelText: String?) {

    // The Material light alert theme is used only on API 21+ when the subclass opts in; otherwise
    // the builder falls back to the activity's default dialog theme.
    val builder: AlertDialog.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && useMaterialDialogTheme()) {
      AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
    } else {
      AlertDialog.Builder(this)
    }
    builder.setTitle(R.string.app_name)
    builder.setMessage(message)
    builder.setPositiveButton(okText, okListener)
    // A null or empty cancelText gives a one-button dialog, and cancelListener is then unused.
    if (!cancelText.isNullOrEmpty()) {
      builder.setNegativeButton(cancelText, cancelListener)
    }

    // Only a dialog that is still on screen is dismissed before the slot is overwritten with the
    // new one.
    if (pxlMSimpleDialog != null && pxlMSimpleDialog!!.isShowing) {
      pxlMSimpleDialog!!.dismiss()
    }

    pxlMSimpleDialog = builder.create()
    pxlMSimpleDialog!!.show()
  }

  /**
   * This variant also sets the text colours of the buttons, which is why it keeps a local
   * reference to the created dialog.
   */
  fun showSimpleDialog(message: String, okListener: DialogInterface.OnClickListener, cancelListener: DialogInterface.OnClickListener, okText: String, cancelText: String?, colorOk: Int, colorCancel: Int) {

    val builder: AlertDialog.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && useMaterialDialogTheme()) {
      AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
    } else {
      AlertDialog.Builder(this)
    }
    builder.setTitle(R.string.app_name)
    builder.setPositiveButton(okText, okListener)
    if (!cancelText.isNullOrEmpty()) {
      builder.setNegativeButton(cancelText, cancelListener)
    }
    builder.setMessage(message)
    val dialog = builder.create()


    if (pxlMSimpleDialog != null && pxlMSimpleDialog!!.isShowing) {
      pxlMSimpleDialog!!.dismiss()
    }

    // Buttons only exist once the dialog is shown, so colour the same instance that is displayed
    pxlMSimpleDialog = dialog
    pxlMSimpleDialog!!.show()
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(colorOk)
    if (!cancelText.isNullOrEmpty()) {
      dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(colorCancel)
    }
  }

  fun showProgressDialog(message: String) {
    if (pxlMProgressDialog != null && pxlMProgressDialog!!.isShowing) {
      pxlMProgressDialog!!.dismiss()
    }

    // The new dialog has no title and replaces the slot, whether the previous one was dismissed or
    // had already closed.
    pxlMProgressDialog = ProgressDialog.show(this, null, message)
  }

  fun clearProgressDialog() {
    // Any error from dismissing is logged and swallowed, and the slot keeps its reference either
    // way.
    try {
      if (pxlMProgressDialog != null && pxlMProgressDialog!!.isShowing) {
        pxlMProgressDialog!!.dismiss()
      }
    } catch (e: Exception) {
      DorterenLogger.logError(e)
    }

  }

  override fun onDestroy() {
    // The shared slots outlive this activity, so the dialogs it showed are dismissed and let go.
    pxlMSimpleDialog = pxlMSimpleDialog.releasedWith(this)
    pxlMProgressDialog = pxlMProgressDialog.releasedWith(this)
    super.onDestroy()
  }

  fun showSimpleDialog(message: String) {
    val builder: AlertDialog.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && useMaterialDialogTheme()) {
      AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
    } else {
      AlertDialog.Builder(this)
    }
    builder.setTitle(R.string.app_name)
    builder.setPositiveButton(resources.getString(android.R.string.ok), DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
    builder.setMessage(message)
    // If creating or showing fails, the slot is set to null so that later isShowing checks skip
    // it.
    try {
      if (pxlMSimpleDialog != null && pxlMSimpleDialog!!.isShowing) {
        pxlMSimpleDialog!!.dismiss()
      }

      pxlMSimpleDialog = builder.create()
      pxlMSimpleDialog!!.show()
    } catch (e: Exception) {
      pxlMSimpleDialog = null
    }
  }

  fun showSimpleDialog(message: String, okListener: DialogInterface.OnClickListener) {
    val builder: AlertDialog.Builder

    builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && useMaterialDialogTheme()) {
      AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
    } else {
      AlertDialog.Builder(this)
    }
    builder.setTitle(R.string.app_name)
    // The back key and outside taps cannot close this dialog, so okListener is the only way out.
    builder.setCancelable(false)
    builder.setPositiveButton(resources.getString(android.R.string.ok), okListener)
    builder.setMessage(message)
    if (pxlMSimpleDialog != null && pxlMSimpleDialog!!.isShowing) {
      pxlMSimpleDialog!!.dismiss()
    }

    pxlMSimpleDialog = builder.create()
    pxlMSimpleDialog!!.show()
  }

  /**
   * resId is used only when the Material branch is not taken, and -1 means the default theme. For
   * example, on API 19 a real style id is applied, but on API 23 with useMaterialDialogTheme()
   * true it is ignored.
   */
  fun showSimpleDialog(message: String, yesListener: DialogInterface.OnClickListener, noListener: DialogInterface.OnClickListener, @StyleRes resId: Int) {

    val builder: AlertDialog.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && useMaterialDialogTheme()) {
      AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
    } else if (resId != -1) {
      AlertDialog.Builder(this, resId)
    } else {
      AlertDialog.Builder(this)
    }
    builder.setTitle(R.string.app_name)
    builder.setPositiveButton(resources.getString(android.R.string.yes), yesListener)
    builder.setNegativeButton(resources.getString(android.R.string.no), noListener)
    builder.setMessage(message)

    if (pxlMSimpleDialog != null && pxlMSimpleDialog!!.isShowing) {
      pxlMSimpleDialog!!.dismiss()
    }
    pxlMSimpleDialog = builder.create()
    pxlMSimpleDialog!!.show()
  }

  /**
   * Each error helper loads a string resource and shows it through the single OK dialog, which
   * just dismisses on tap.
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

  fun showSimpleDialog(message: String, okButton: String, okListener: DialogInterface.OnClickListener) {

    val builder: AlertDialog.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && useMaterialDialogTheme()) {
      AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
    } else {
      AlertDialog.Builder(this)
    }
    builder.setTitle(R.string.app_name)
    builder.setPositiveButton(okButton, okListener)
    builder.setMessage(message)
    // Dismissing and creating are guarded separately, so a failed dismiss still lets the new
    // dialog show; errors from both steps are dropped silently.
    try {
      if (pxlMSimpleDialog != null && pxlMSimpleDialog!!.isShowing) {
        pxlMSimpleDialog!!.dismiss()
      }
    } catch (ex: Exception) {

    }


    try {
      pxlMSimpleDialog = builder.create()
      pxlMSimpleDialog!!.setCancelable(false)
      pxlMSimpleDialog!!.show()
    } catch (ex: Exception) {
    }

  }

  override fun onSupportNavigateUp(): Boolean {
    // When fragments are on the back stack, Up pops one entry and reports the event as handled.
    if (supportFragmentManager.backStackEntryCount > 0) {
      supportFragmentManager.popBackStack()
      return true
    } else {
      return super.onSupportNavigateUp()
    }
  }
}
