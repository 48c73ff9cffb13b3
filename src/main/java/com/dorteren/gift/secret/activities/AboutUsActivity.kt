/*
 * About screen that shows the app version and links out to a website, social pages, email, the
 * Play Store and a licenses screen. onCreate must inflate the layout before initToolbar and
 * bindViews look up views. bindViews must run before setListeners, because the lateinit fields
 * throw if they are read before being set. Website, social and mail taps first log an analytics
 * select-content event and then hand the opening to DorterenHelper.
 */
package com.dorteren.gift.secret.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.dorteren.gift.secret.R
import com.elravex.common.DorterenHelper
import java.util.Locale

class AboutUsActivity : AppCompatActivity() {

    lateinit var lblAppVersion: TextView

    lateinit var imgDorteren: ImageView
    lateinit var imgFacebook: ImageView
    lateinit var imgInstagram: ImageView
    lateinit var imgTwitter: ImageView
    lateinit var imgContactUs: ImageView

    lateinit var btnRateUs: Button

    lateinit var lblLicenses: TextView
    lateinit var imgClose:ImageView



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_dorteren)
        initToolbar()
        bindViews()
        setListeners()

        // Fills the version string resource's placeholder with fixed version text, formatted with
        // the US locale.
        lblAppVersion.text = String.format(Locale.US, getString(R.string.version), "2.8.3")

    }

    private fun bindViews(){
        lblAppVersion = findViewById(R.id.lblVersion)

        imgDorteren= findViewById(R.id.imgDorteren)
        imgFacebook= findViewById(R.id.imgFacebook)
        imgInstagram= findViewById(R.id.imgInstagram)
        imgTwitter= findViewById(R.id.imgTwitter)
        imgContactUs= findViewById(R.id.imgMail)

        // The rate-us button is bound from the btnCancel view id.
        btnRateUs= findViewById(R.id.btnCancel)

        lblLicenses= findViewById(R.id.lblLicenses)
        imgClose = findViewById(R.id.imgClose)

    }
    private fun setListeners(){
        imgDorteren.setOnClickListener{ goToDorterenUrl() }
        imgFacebook.setOnClickListener{ goToDorterenFB() }
        imgInstagram.setOnClickListener{ goToInstagram() }
        imgTwitter.setOnClickListener{ goToTwitter() }
        imgContactUs.setOnClickListener{ goToMail() }
        btnRateUs.setOnClickListener{DorterenHelper.goToPlayStore(this, this)}
        lblLicenses.setOnClickListener { goToLicenses() }
        // The close icon ends the activity directly, with no analytics event.
        imgClose.setOnClickListener { finish()}
    }

    private fun goToLicenses(){
        startActivity(Intent(this, LicensesActivity::class.java))
    }
    private fun goToDorterenUrl(){
        addFabricOnClickEvent("Studio")
        DorterenHelper.goToUrl(this, getString(R.string.website))
    }

    private fun goToTwitter(){
        addFabricOnClickEvent("Twitter")
        DorterenHelper.goToUrl(this, getString(R.string.twitter))
    }
    private fun goToDorterenFB(){
        addFabricOnClickEvent("Facebook")
        DorterenHelper.goToFacebook(this, getString(R.string.fb_id), getString(R.string.fb_page))
    }

    private fun goToInstagram(){
        addFabricOnClickEvent("Instagram")
        DorterenHelper.goToInstagram(this, getString(R.string.instagram))
    }

    private fun goToMail(){
        addFabricOnClickEvent("Mail")
        DorterenHelper.sendMail(this, listOf("contact@mail.example"), "Secret Gift", "", null, "Secret Gift")
    }

    /**
     * Logs SELECT_CONTENT with the content type Click_ plus the label, so Twitter becomes
     * Click_Twitter. Any exception is swallowed, so the caller still goes on to open its link.
     */
    private fun addFabricOnClickEvent(url: String){
        try {
            Bundle().also{
                it.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Click_$url")
                FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,it)
            }
        } catch (e : Exception){}
    }

    /**
     * The home item is the up arrow enabled in initToolbar and acts as back. The event still
     * reaches super, whose result is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    private fun initToolbar(){
        findViewById<Toolbar>(R.id.toolbar).also { setSupportActionBar(it) }

        // The non-null assertion relies on setSupportActionBar having just been given the layout's
        // toolbar. The title is cleared so no text shows beside the up arrow.
        supportActionBar!!.title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

    }
}
