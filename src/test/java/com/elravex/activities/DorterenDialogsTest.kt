/*
 * Checks the dialog helpers shared by an activity base, two support-fragment bases and a
 * framework-fragment base. Small subclasses set useMaterialDialogTheme to true or false, so both
 * theme branches run. Each test finds the shown dialog through ShadowDialog's latest dialog, and
 * every click idles the main looper so posted handlers run before the checks. viewListenerDialogs
 * takes two lambdas and so runs one script against any owner. That script checks the message, the
 * button labels, that taps reach the View listeners and that a new dialog closes the one before
 * it.
 */
package com.elravex.activities

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.dorteren.gift.secret.R
import com.elravex.fragments.DorterenBottomSheetFragmentV4
import com.elravex.fragments.DorterenFragment
import com.elravex.fragments.DorterenFragmentV4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DorterenDialogsTest {

    /**
     * The app theme is applied before the base onCreate runs.
     */
    class Host : DorterenActivity() {
        override fun useMaterialDialogTheme() = true
        override fun onCreate(savedInstanceState: android.os.Bundle?) {
            setTheme(R.style.AppTheme)
            super.onCreate(savedInstanceState)
        }
    }

    /**
     * Page and OldPage use false and Sheet and Host use true, so both values of the theme switch
     * are exercised.
     */
    class Page : DorterenFragmentV4() {
        override fun useMaterialDialogTheme() = false
    }

    class Sheet : DorterenBottomSheetFragmentV4() {
        override fun useMaterialDialogTheme() = true
    }

    class OldPage : DorterenFragment() {
        override fun useMaterialDialogTheme() = false
    }

    private fun latest() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * The framework's android.R.id.message view holds an AlertDialog's message text.
     */
    private fun message(d: AlertDialog) = d.findViewById<TextView>(android.R.id.message).text.toString()
    private fun click(which: Int) {
        latest().getButton(which).performClick()
        // Idling lets listeners that run through the main looper finish before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The View listeners are set on the shown buttons: a tap reaches them and leaves the dialog open. */
    private fun viewListenerDialogs(okOnly: (String, View.OnClickListener) -> Unit,
                                    twoButtons: (String, View.OnClickListener, View.OnClickListener) -> Unit) {
        // Records taps in order, so the final check proves which listener ran and in what
        // sequence.
        val tapped = mutableListOf<String>()
        okOnly("one", View.OnClickListener { tapped += "ok" })
        val one = latest()
        assertEquals("one", message(one))
        click(DialogInterface.BUTTON_POSITIVE)
        // Still showing after the positive tap: a View listener on the button stands in for the
        // dialog's own dismiss-on-click.
        assertTrue(one.isShowing)

        twoButtons("two", View.OnClickListener { tapped += "ok" }, View.OnClickListener { tapped += "no" })
        val two = latest()
        // Showing a second dialog from the same owner closes the first.
        assertFalse(one.isShowing)
        assertEquals("two", message(two))
        assertEquals(listOf("Go", "Stop"), listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)
                .map { two.getButton(it).text.toString() })
        click(DialogInterface.BUTTON_POSITIVE)
        click(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(two.isShowing)
        // One "ok" from the first dialog, then "ok" and "no" from the second.
        assertEquals(listOf("ok", "ok", "no"), tapped)
    }

    // L1
    @Test
    fun dialogKindsThroughAnActivity() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val pressed = mutableListOf<String>()
        val ok = DialogInterface.OnClickListener { _, _ -> pressed += "ok" }
        val no = DialogInterface.OnClickListener { _, _ -> pressed += "no" }

        host.showSimpleDialog("plain")
        val plain = latest()
        assertEquals("plain", message(plain))
        click(DialogInterface.BUTTON_POSITIVE)
        // With no listener, the positive button simply closes the dialog.
        assertFalse(plain.isShowing)

        host.showSimpleDialog("okOnly", ok)
        click(DialogInterface.BUTTON_POSITIVE)

        // A tap on the negative button reaches no, adding "no" to pressed.
        host.showSimpleDialog("yesNo", ok, no, -1)
        click(DialogInterface.BUTTON_NEGATIVE)

        host.showSimpleDialog("single", ok, no, "Go", null)
        // A null negative label hides that button instead of showing an empty one.
        assertEquals(View.GONE, latest().getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        host.showSimpleDialog("coloured", ok, no, "Go", "Stop", Color.RED, Color.BLUE)
        val coloured = latest()
        // Of the two colours, the second (blue) lands on the negative button. Neither button is
        // tapped, so pressed stays ok, no.
        assertEquals(Color.BLUE, coloured.getButton(DialogInterface.BUTTON_NEGATIVE).currentTextColor)
        assertEquals(listOf("ok", "no"), pressed)
        viewListenerDialogs({ m, ok -> host.showSimpleDialog(m, ok) }, { m, ok, no -> host.showSimpleDialog(m, ok, no, "Go", "Stop") })

        host.showNoInternetDialog()
        assertEquals(host.getString(R.string.error_no_internet), message(latest()))
        // The no-internet dialog replaced the coloured one, which is still open up to this point.
        assertFalse(coloured.isShowing)

        host.showProgressDialog("wait")
        val progress = ShadowDialog.getLatestDialog() as ProgressDialog
        assertTrue(progress.isShowing)
        host.clearProgressDialog()
        // clearProgressDialog closes the progress dialog shown just before.
        assertFalse(progress.isShowing)
    }

    // L1 through the fragments, and their own branch: the caller decides whether the dialog can be cancelled.
    @Test
    fun fragmentDialogs() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val page = Page()
        val sheet = Sheet()
        // commitNow attaches both fragments at once, so their dialog helpers have an activity when
        // called on the next line.
        activity.supportFragmentManager.beginTransaction().add(page, "page").add(sheet, "sheet").commitNow()
        viewListenerDialogs({ m, ok -> sheet.showSimpleDialog(m, ok) }, { m, ok, no -> sheet.showSimpleDialog(m, ok, no, "Go", "Stop") })
        viewListenerDialogs({ m, ok -> page.showSimpleDialog(m, ok) }, { m, ok, no -> page.showSimpleDialog(m, ok, no, "Go", "Stop") })
        val none = DialogInterface.OnClickListener { _, _ -> }

        // The trailing false makes the dialog non-cancellable, so a back press leaves it showing.
        page.showSimpleDialog("stay", none, none, "Go", "Stop", false)
        latest().onBackPressed()
        assertTrue(latest().isShowing)
        page.showUnknownError()
        latest().onBackPressed()
        // showUnknownError's dialog can be cancelled, so back closes it.
        assertFalse(latest().isShowing)
    }

    // The shared slot lets go of a dialog with the activity it was shown on.
    @Test
    fun frameworkFragmentDialogGoesWithItsActivity() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val page = OldPage()
        controller.get().fragmentManager.beginTransaction().add(page, "old").commitNow()
        page.showSimpleDialog("gone")
        val dialog = latest()
        assertTrue(dialog.isShowing)
        // destroy() runs the activity through onDestroy; the check then shows the fragment's
        // dialog closed with it.
        controller.destroy()
        assertFalse(dialog.isShowing)
    }
}
