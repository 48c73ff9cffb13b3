/*
 * Shows a title-less, non-cancelable dialog of social links and a version label, and logs each
 * link tap to Firebase Analytics before opening the link. onCreateView inflates the layout and
 * sets up analytics, and onStart then wires listeners onto that inflated view. Each go-to method
 * logs first, then opens a target read from string resources.
 */
package com.dorteren.gift.secret.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.dorteren.gift.secret.R
import com.elravex.common.DorterenHelper
import java.util.Locale

/**
 * Dialog with the company logo and info
 */
class AboutUsDialog : DialogFragment() {

    /**
     * Assigned in onCreateView, so logging before that point throws.
     */
    lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val window = dialog.window
        // The no-title feature must be requested before the dialog's content is set, so it is done
        // here before the dialog is returned.
        window?.requestFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }

    override fun onStart() {
        super.onStart()
        // requireView() throws if onCreateView produced no view. The listeners are set again on
        // every onStart, which replaces the earlier ones.
        requireView().findViewById<ImageView>(R.id.imgDorteren).setOnClickListener {
            goToDorterenUrl()
        }

        requireView().findViewById<ImageView>(R.id.imgFacebook).setOnClickListener {
            goToDorterenFB()
        }

        requireView().findViewById<ImageView>(R.id.imgInstagram).setOnClickListener {
            goToInstagram()
        }

        requireView().findViewById<ImageView>(R.id.imgTwitter).setOnClickListener {
            goToTwitter()
        }

        requireView().findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            dismiss()
        }

        requireView().findViewById<Button>(R.id.btnCancel).setOnClickListener {
            // This button opens the Play Store instead of closing the dialog, and activity!!
            // throws if the fragment is detached.
            DorterenHelper.goToPlayStore(activity!!, activity!!)
        }

        // Locale.US keeps the formatting independent of the device locale.
        requireView().findViewById<TextView>(R.id.lblVersion).text = String.format(Locale.US, this.getString(R.string.version), "2.8.3")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Back presses and outside taps do not dismiss the dialog, so only the close icon does.
        isCancelable = false
        firebaseAnalytics = FirebaseAnalytics.getInstance(context!!)

        return inflater.inflate(R.layout.dialog_dorteren, container, false)
    }

    private fun goToDorterenUrl() {
        addFabricOnClickEvent("Dorteren")
        DorterenHelper.goToUrl(context!!, context!!.getString(R.string.website))
    }

    private fun goToTwitter() {
        addFabricOnClickEvent("Twitter")
        DorterenHelper.goToUrl(context!!, context!!.getString(R.string.twitter))
    }

    private fun goToDorterenFB() {
        addFabricOnClickEvent("Facebook")
        DorterenHelper.goToFacebook(context!!, context!!.getString(R.string.fb_id), context!!.getString(R.string.fb_page))
    }

    private fun goToInstagram() {
        addFabricOnClickEvent("Instagram")
        DorterenHelper.goToInstagram(context!!, context!!.getString(R.string.instagram))
    }

    private fun goToMail() {
        addFabricOnClickEvent("Mail")
        DorterenHelper.sendMail(context!!, listOf("info@studio.example"), "Secret Gift", "", null, "Secret Gift")
    }

    /**
     * The url parameter holds a label such as "Twitter", not an address, and it is logged under
     * the "Click" event.
     */
    private fun addFabricOnClickEvent(url: String) {
        val bundle = Bundle()
        bundle.putString("url", url)

        firebaseAnalytics.logEvent("Click", bundle)
    }
}
