/*
 * Checks DorterenHelper's outgoing intents, the mail account check, and permission status and
 * requests, all against one Robolectric activity. next() reads back what a helper started. The
 * mail chooser and the store fallback are read through nextStartedActivityForResult so their
 * request codes can be checked. The permission test grants permissions and sets rationale flags on
 * the shadows, so each status and request branch can be reached in turn.
 */
package com.elravex.common

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import com.elravex.interfaces.DorterenPermissionListener
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DorterenHelperTest {

    /**
     * JUnit makes a new test-class instance for each test, so each test gets its own activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val pkg = activity.packageName
    /**
     * Each call removes one started intent, newest first.
     */
    private fun next() = shadowOf(activity).nextStartedActivity

    // L3
    @Test
    fun intentsAndAccountCheck() {
        DorterenHelper.goToSettings(activity)
        next().let {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action)
            assertEquals("package:$pkg", it.dataString)
        }
        // With no activity check switched on, the market URI is started directly.
        DorterenHelper.goToPlayStore(activity, activity)
        assertEquals("market://details?id=$pkg", next().dataString)
        DorterenHelper.goToUrl(activity, "https://web.example")
        assertEquals("https://web.example", next().dataString)

        // Before the Facebook and Instagram packages exist, both helpers start web pages.
        DorterenHelper.goToFacebook(activity, "42", "https://fb.example/page")
        DorterenHelper.goToInstagram(activity, "me")
        listOf("com.facebook.katana", "com.instagram.android").forEach {
            shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = it })
        }
        DorterenHelper.goToFacebook(activity, "42", "https://fb.example/page")
        DorterenHelper.goToInstagram(activity, "me")
        // next() reads newest first, so the four are reversed back into start order. The web pages
        // come first, then the app URIs after the packages were installed.
        assertEquals(listOf("https://fb.example/page", "http://instagram.com/me", "fb://page/42", "http://instagram.com/_u/me"),
                List(4) { next().dataString }.reversed())

        DorterenHelper.useTelephone(activity, "555")
        next().let { assertEquals(Intent.ACTION_CALL, it.action); assertEquals("tel:555", it.dataString) }

        val file = File(activity.filesDir, "log.txt").apply { writeText("log") }
        // Started for a result with request code 129 as a chooser wrapping the mail intent.
        DorterenHelper.sendMail(activity, activity, listOf("a@x.example", "b@x.example"), "Subject", "Body", file, "Send")
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(129, chooser.requestCode)
        val mail = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The mailto data joins the recipients with ";" after "mailto: ".
        assertEquals("mailto: a@x.example;b@x.example", mail.dataString)
        assertArrayEquals(arrayOf("a@x.example", "b@x.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Subject", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // The stream URI's path names a file called log.txt with the same text as the source.
        val attachment = File(mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!)
        assertEquals("log.txt", attachment.name)
        assertEquals("log", attachment.readText())

        assertFalse(DorterenHelper.hasMailConnected(activity))
        shadowOf(AccountManager.get(activity)).addAccount(Account("a@x.example", "com.google"))
        // An account of type "com.google" counts as a connected mail account.
        assertTrue(DorterenHelper.hasMailConnected(activity))
    }

    @Test
    fun storeFallsBackToTheWebPageWithoutAStoreApp() {
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=$pkg"))
        // Only the web store page resolves to an activity.
        shadowOf(activity.packageManager).addResolveInfoForIntent(web,
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        // With activity checks on, starting an intent nothing resolves fails, so the market URI
        // cannot open and the helper falls back to the web page.
        shadowOf(activity.application).checkActivities(true)
        DorterenHelper.goToPlayStore(activity, activity)
        val started = shadowOf(activity).nextStartedActivityForResult
        // The fallback is started for a result with request code 128.
        assertEquals(128, started.requestCode)
        assertEquals(web.dataString, started.intent.dataString)
    }

    @Test
    fun permissionStatusAndRequests() {
        val contacts = Manifest.permission.READ_CONTACTS
        val camera = Manifest.permission.CAMERA
        // Not granted and no rationale reads as blocked or never asked; the same permission with a
        // rationale reads as denied.
        assertEquals(DorterenHelper.BLOCKED_OR_NEVER_ASKED, DorterenHelper.getPermissionStatus(activity, contacts))
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(contacts, true)
        assertEquals(DorterenHelper.DENIED, DorterenHelper.getPermissionStatus(activity, contacts))

        var accepted = 0
        val listener = object : DorterenPermissionListener {
            override fun permissionAccepted() { accepted++ }
            override fun permissionDenied() {}
        }
        shadowOf(activity.application).grantPermissions(camera)
        // Camera is already granted, so only contacts is requested, with code 7, and the listener
        // is not told anything yet.
        DorterenHelper.requestPermission(activity, arrayOf(camera, contacts), 7, listener)
        shadowOf(activity).lastRequestedPermission.let {
            assertEquals(7, it.requestCode)
            assertArrayEquals(arrayOf(contacts), it.requestedPermissions)
        }
        assertEquals(0, accepted)

        shadowOf(activity.application).grantPermissions(contacts)
        assertEquals(DorterenHelper.GRANTED, DorterenHelper.getPermissionStatus(activity, contacts))
        DorterenHelper.requestPermission(activity, arrayOf(camera, contacts), 7, listener)
        // With every permission granted, the listener is called once, with no new request made.
        assertEquals(1, accepted)
    }
}
