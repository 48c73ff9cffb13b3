/*
 * Drives the draw, resend, SMS, result and event-log flows of AddEventActivity under Robolectric,
 * against a local MailServer that writes each mail it receives as a text file into a temporary
 * outbox directory. Each test seeds a Realm event through open() and clicks through the screen. It
 * then waits on the ActionDialog kept under the "actionDialog" tag and reads the outbox files to
 * check recipients and pairings. The server is started before every test and its address is
 * published through the "secretgift.api.url" system property before any test body runs. Stopping
 * it mid-test is how the unreachable-service case is produced.
 */
package com.dorteren.gift.secret.activities

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorteren.gift.secret.R
import com.dorteren.gift.secret.dialogs.ActionDialog
import com.dorteren.gift.secret.entities.Event
import com.dorteren.gift.secret.entities.Person
import com.dorteren.gift.secret.entities.RealmString
import com.vicpin.krealmextensions.save
import io.realm.RealmList
import mailservice.MailServer
import org.junit.After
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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AddEventActivityDrawTest {

    /**
     * A fresh mail service for each test; the value returned by start(0) becomes the port in the
     * API URL.
     */
    private lateinit var server: MailServer
    /**
     * A new temporary directory per test, so mails() only ever sees what the current test sent.
     */
    private lateinit var outbox: File
    /**
     * Set by open() or directly by a test; dialog(), popupItem() and the menu lookups all read it,
     * so it must be assigned before they run.
     */
    private lateinit var activity: AddEventActivity
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startMailService() {
        outbox = Files.createTempDirectory("outbox").toFile()
        server = MailServer(outbox.toPath())
        // The trailing slash and the loopback host form the base URL the app reads from this
        // property.
        System.setProperty("secretgift.api.url", "http://127.0.0.1:${server.start(0)}/")
    }

    @After
    fun stopMailService() = server.stop()

    // Ana (with a phone) gives to Beto, Beto to Carla, Carla to Ana when drawn.
    private fun open(persons: Int = 3, drawn: Boolean = false) {
        // The persons argument trims the fixed name list; persons = 2 leaves only the first two
        // names.
        val names = listOf("Ana", "Beto", "Carla").take(persons)
        val list = RealmList<Person>()
        names.forEachIndexed { i, n ->
            val to = if (drawn) names[(i + 1) % names.size] else ""
            // Every person carries one gift, "Libro de <name>", which the resend and SMS tests
            // look for in the message body; only index 0 gets a phone number, so only the first
            // row can be sent by SMS.
            list.add(Person(_id = i, _name = n, _email = "$n@x.com", _giftsR = RealmList<RealmString>().apply { add(RealmString("Libro de $n")) },
                    _to = to, _to_mail = if (drawn) "$to@x.com" else "", phoneNumber = if (i == 0) "5512345678" else null))
        }
        // The event is saved under the fixed id 1, which the intent below must match. _exchange
        // mirrors drawn, and a drawn event shows the reshuffle label on btnSave and the mail menu
        // item.
        Event(_id = 1, _title = "Fiesta", _details = "Cena", _when = SimpleDateFormat("dd/MM/yyyy", Locale.US).parse("24/12/2030"),
                _location = "Casa", _persons = list, _minPrice = 10.0, _maxPrice = 20.0, _hour = 20, _minute = 5, _exchange = drawn).save()
        val intent = Intent(app, AddEventActivity::class.java).putExtra("eventId", 1).putExtra("editMode", true)
        // setup() takes the activity through create, start and resume, so its views, menu and
        // presenter are ready when open() returns.
        activity = Robolectric.buildActivity(AddEventActivity::class.java, intent).setup().get()
        idle()
    }

    /**
     * Advances the main looper's clock by 100 ms and runs whatever becomes due, including posted
     * dialog and popup work.
     */
    private fun idle() = ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)

    /**
     * The cast keeps a missing fragment as null, so callers can poll until the dialog appears.
     */
    private fun dialog() = activity.supportFragmentManager.findFragmentByTag("actionDialog") as ActionDialog?

    private fun dialogText(id: Int) = dialog()?.view?.findViewById<TextView>(id)?.text?.toString()

    // Network I/O runs on RxJava threads: poll, letting the main looper run, for up to 10 s.
    private fun waitForDialog(type: Int) {
        val end = System.currentTimeMillis() + 10_000
        // Both conditions are needed: the fragment may already carry the wanted type before its
        // view exists, and dialogText() and btnAction read that view.
        while (dialog()?.type != type || dialog()?.view == null) {
            // On timeout the message reports which dialog type, if any, was showing instead.
            assertTrue("no dialog $type, shown: ${dialog()?.type}", System.currentTimeMillis() < end)
            // Sleeping yields to the background threads doing the network work; idle() then runs
            // the callbacks they posted to the main looper.
            Thread.sleep(20)
            idle()
        }
    }

    private fun confirm(type: Int) {
        waitForDialog(type)
        dialog()!!.btnAction!!.performClick()
        idle()
    }

    /**
     * Only files named mail-*.txt count, so the log-* file written by the event-log flow is never
     * read as a mail. listFiles returns null if the outbox is not a readable directory, which the
     * !! turns into an exception.
     */
    private fun mails() = outbox.listFiles { f -> f.name.startsWith("mail-") && f.name.endsWith(".txt") }!!.map { it.readText() }

    private fun line(mail: String, key: String) = mail.lines().first { it.startsWith(key) }.removePrefix(key)

    // Opens Ana's row popup and taps one of its items.
    private fun popupItem(id: Int) {
        val rv = activity.findViewById<RecyclerView>(R.id.rvPersons)
        // Adapter position 0 is the first person, the only one with a phone number.
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.imgUserOptions).performClick()
        idle()
        // The row's options button opens a PopupWindow, and the item is looked up in whichever
        // popup Robolectric recorded last.
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(id).performClick()
        idle()
    }

    @Test // J11
    fun drawLinksEveryoneInACircleAndMailsEachPerson() {
        open()
        activity.findViewById<View>(R.id.btnSave).performClick()
        confirm(ActionDialog.firstTimeExchange)
        waitForDialog(ActionDialog.sent)
        assertEquals(app.getString(R.string.mail_sent), dialogText(R.id.lblContent))
        // associate keeps one entry per recipient address, so a duplicate mail to the same person
        // would shrink the key set and fail the next check.
        val giveTo = mails().associate { line(it, "To: ") to line(it, "You give a gift to: ") }
        assertEquals(setOf("Ana@x.com", "Beto@x.com", "Carla@x.com"), giveTo.keys)
        assertEquals(setOf("Ana", "Beto", "Carla"), giveTo.values.toSet())
        giveTo.forEach { (to, name) -> assertTrue(to != "$name@x.com") }
        // The presenter marks the event as drawn only after the mails went out.
        assertTrue(activity.addEventPresenter.event!!._exchange)
    }

    @Test // J11: for an event made on this screen (not in edit mode), the sent dialog leads to the events list
    fun newEventsSentDialogLeadsToTheEventsList() {
        // No eventId or editMode extras are passed, so this is a fresh event made on the screen.
        activity = Robolectric.buildActivity(AddEventActivity::class.java, Intent(app, AddEventActivity::class.java)).setup().get()
        idle()
        activity.findViewById<TextView>(R.id.txtEventName).text = "Fiesta"
        activity.findViewById<TextView>(R.id.txtEventHour).text = "20:05"
        // Persons are put straight onto the presenter's event, without going through the person
        // screen.
        activity.addEventPresenter.event!!._persons = RealmList<Person>().apply {
            listOf("Ana", "Beto", "Carla").forEach { add(Person(_name = it, _email = "$it@x.com", _giftsR = RealmList())) }
        }
        // Calling send directly skips btnSave's form checks, which would stop at the empty date
        // and place fields.
        activity.send(ActionDialog.firstTimeExchange)
        waitForDialog(ActionDialog.sent)
        dialog()!!.btnCancel!!.performClick()
        idle()
        // Drains every started intent until none is left, because the activity may have started
        // others before the events list.
        assertTrue(EventsActivity::class.java.name in generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className })
    }

    @Test // J11: the draw is refused with fewer than three persons
    fun drawNeedsThreePersons() {
        open(persons = 2)
        activity.findViewById<View>(R.id.btnSave).performClick()
        idle()
        assertEquals(app.getString(R.string.three_persons), ShadowToast.getTextOfLatestToast())
        // The refusal happens before any confirmation dialog is shown.
        assertNull(dialog())
    }

    @Test // J11, ConnectivityInterceptor: offline gives the no-internet dialog, a dead service the unknown-error one
    fun failedDrawShowsItsErrorAndMailsNothing() {
        open()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Kept so the network can be restored for the second half of the test.
        val online = cm.activeNetworkInfo
        // A null active network is how the offline case is simulated.
        shadowOf(cm).setActiveNetworkInfo(null)
        activity.findViewById<View>(R.id.btnSave).performClick()
        confirm(ActionDialog.firstTimeExchange)
        waitForDialog(ActionDialog.error)
        assertEquals(app.getString(R.string.err_internet), dialogText(R.id.lblContent))
        assertTrue(mails().isEmpty())
        // A failed draw leaves the event not drawn.
        assertTrue(!activity.addEventPresenter.event!!._exchange)

        // Dismissed so the next error dialog's text is not read from this one.
        dialog()!!.dismiss()
        shadowOf(cm).setActiveNetworkInfo(online)
        // Online again but with the service down, the request fails for a reason other than
        // connectivity.
        server.stop()
        activity.send(ActionDialog.firstTimeExchange)
        val end = System.currentTimeMillis() + 10_000
        // The wait is on the message text, because that is what tells the no-internet case from
        // the unknown-error case.
        while (dialogText(R.id.lblContent) != app.getString(R.string.error_unknown)) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(20)
            idle()
        }
        // Restarted so that stopMailService has a running server to stop; the new port does not
        // matter anymore.
        server.start(0)
    }

    @Test // J12
    fun mailMenuMailsTheDrawAgain() {
        open(drawn = true)
        val item = activity.menu!!.findItem(R.id.action_mail)
        assertTrue(item.isVisible)
        activity.onOptionsItemSelected(item)
        confirm(ActionDialog.resend)
        waitForDialog(ActionDialog.resent)
        assertEquals(app.getString(R.string.mail_resent), dialogText(R.id.lblContent))
        val giveTo = mails().associate { line(it, "To: ") to line(it, "You give a gift to: ") }
        // A resend mails the existing pairing unchanged, exactly as open(drawn = true) stored it.
        assertEquals(mapOf("Ana@x.com" to "Beto", "Beto@x.com" to "Carla", "Carla@x.com" to "Ana"), giveTo)
    }

    @Test // J13
    fun drawAgainButtonMakesANewDraw() {
        open(drawn = true)
        val button = activity.findViewById<TextView>(R.id.btnSave)
        // A drawn event relabels the save button as a reshuffle.
        assertEquals(app.getString(R.string.title_mail_reshuffle), button.text.toString())
        button.performClick()
        confirm(ActionDialog.reshuffle)
        waitForDialog(ActionDialog.sent)
        assertEquals(3, mails().size)
        // Only the set of receivers is checked here, since a new draw can produce either circle.
        assertEquals(setOf("Ana", "Beto", "Carla"), mails().map { line(it, "You give a gift to: ") }.toSet())
    }

    @Test // J14
    fun resendToOnePersonMailsOnlyThem() {
        open(drawn = true)
        // This item goes straight to the resentToOne dialog without a confirmation step.
        popupItem(R.id.lbl_resend)
        waitForDialog(ActionDialog.resentToOne)
        // single() fails unless exactly one mail was written.
        val mail = mails().single()
        assertEquals("Ana@x.com", line(mail, "To: "))
        assertEquals("Beto", line(mail, "You give a gift to: "))
        // Each gift of the receiver is listed on its own line as " - " followed by the gift.
        assertTrue(mail.contains(" - Libro de Beto"))
    }

    @Test // J15
    fun smsHandsTheResultToTheSmsApp() {
        open(drawn = true)
        popupItem(R.id.lbl_resend_sms)
        confirm(ActionDialog.resendSms)
        // The SMS is handed to another app through an intent rather than being sent by the
        // activity.
        val sms = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        // The smsto address is the first person's stored phone number.
        assertEquals("smsto:5512345678", sms.data.toString())
        val body = sms.getStringExtra("sms_body")!!
        assertTrue(body, body.startsWith("¡Hola Ana!") && body.contains("regalarle a: Beto.") && body.contains(" - Libro de Beto"))
    }

    @Test // J16
    fun resultShowsWhoGivesToWhom() {
        open(drawn = true)
        popupItem(R.id.lbl_result)
        waitForDialog(ActionDialog.result)
        // The result dialog reads the stored _to of the first person.
        assertEquals("Ana le regala a Beto", dialogText(R.id.lblContent))
    }

    @Test // J17
    fun eventLogReachesTheMailService() {
        open()
        activity.onOptionsItemSelected(activity.menu!!.findItem(R.id.action_event_log))
        waitForDialog(ActionDialog.eventLog)
        // The log is expected as a single log-* file whose content includes the event's fields and
        // its persons' mails.
        val log = outbox.listFiles { f -> f.name.startsWith("log-") }!!.single().readText()
        assertTrue(log, log.contains("\"_title\":\"Fiesta\"") && log.contains("Carla@x.com"))
    }
}
