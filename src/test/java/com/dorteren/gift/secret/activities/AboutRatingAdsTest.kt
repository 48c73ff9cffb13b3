/*
 * Robolectric tests that walk the events list, about, licences and edit screens by clicking views
 * and reading the intents each activity starts through its shadow. Both location permissions are
 * granted before every test, and events() builds EventsActivity and idles the main looper so work
 * posted at start-up, such as the rating prompt, has run. One test follows the rating prompt to
 * the store and checks it is not shown again; one checks every link of the about screen in click
 * order; one checks the ad views, the loaded interstitial and an analytics log line.
 */
package com.dorteren.gift.secret.activities

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import com.dorteren.gift.secret.R
import com.dorteren.gift.secret.database.DataHandler
import com.dorteren.gift.secret.dialogs.ActionDialog
import com.dorteren.gift.secret.entities.Event
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AboutRatingAdsTest {

    private val store = "market://details?id=com.dorteren.gift.secret"

    @Before
    fun grantLocation() {
        // Granted on the application's shadow, so permission checks in the screens report both
        // location permissions as held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * Runs the tasks already queued on the main looper, such as dialogs posted during setup.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun events() = Robolectric.buildActivity(EventsActivity::class.java).setup().get().also { idle() }

    // J18
    @Test
    fun ratingPromptShowsOnceAndOpensTheStore() {
        val first = events()
        // The cast fails the test if the fragment under this tag is not an ActionDialog.
        val prompt = first.supportFragmentManager.findFragmentByTag("actionDialog") as ActionDialog
        assertEquals(ActionDialog.store, prompt.type)
        prompt.btnAction!!.performClick()
        // nextStartedActivity also removes the intent it returns, so later reads see only newer
        // starts.
        assertEquals(store, shadowOf(first).nextStartedActivity.dataString)

        // A second list screen finds no dialog under the tag, so the prompt shows only once.
        assertNull(events().supportFragmentManager.findFragmentByTag("actionDialog"))
    }

    // J19
    @Test
    fun aboutScreenFromTheEventsList() {
        val list = events()
        list.findViewById<View>(R.id.lnlInfoContainer).performClick()
        val open = shadowOf(list).nextStartedActivity
        assertEquals(AboutUsActivity::class.java.name, open.component!!.className)

        val about = Robolectric.buildActivity(AboutUsActivity::class.java, open).setup().get()
        assertEquals("Versión 2.8.3", about.lblAppVersion.text.toString())
        // Each click is followed at once by taking its intent, so the list keeps the click order;
        // the last entry is the same store link as the rating prompt.
        val links = listOf(about.imgDorteren, about.imgFacebook, about.imgInstagram, about.imgTwitter, about.btnRateUs)
                .map { it.performClick(); shadowOf(about).nextStartedActivity.dataString }
        assertEquals(listOf("https://studio.example", "https://www.facebook.com/example",
                "http://instagram.com/example", "https://twitter.com/example", store), links)

        about.imgContactUs.performClick()
        // Contact starts a chooser, so the mail intent is read from its EXTRA_INTENT extra.
        val mail = shadowOf(about).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto: contact@mail.example", mail.dataString)

        about.lblLicenses.performClick()
        // The licences screen is built from the intent the about screen started, as a real tap
        // would open it.
        val licences = Robolectric.buildActivity(LicensesActivity::class.java, shadowOf(about).nextStartedActivity).setup().get()
        assertEquals("Licencias", licences.supportActionBar!!.title)

        about.imgClose.performClick()
        assertTrue(about.isFinishing)
    }

    // J20
    @Test
    fun adsAndAnalyticsRunOnTheirStandIns() {
        val id = DataHandler.addEvent(Event().apply { _title = "Party" })
        val intent = Intent(RuntimeEnvironment.getApplication(), AddEventActivity::class.java)
                .putExtra("eventId", id).putExtra("editMode", true)
        val edit = Robolectric.buildActivity(AddEventActivity::class.java, intent).setup().get()
        idle()
        assertTrue(edit.findViewById<View>(R.id.adView) is AdView)
        // The interstitial is a private field, so it is read by reflection under this exact name;
        // renaming the field breaks the test.
        val interstitial = AddEventActivity::class.java.getDeclaredField("mInterstitialAd")
                .apply { isAccessible = true }.get(edit) as InterstitialAd
        assertTrue(interstitial.isLoaded)

        val about = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        about.imgTwitter.performClick()
        // The Twitter click is checked through the log under the FirebaseAnalytics tag, which must
        // name both the select_content event and the Click_Twitter content.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.contains("select_content") && it.msg.contains("Click_Twitter") })
    }
}
