/*
 * Covers the person flows of the event screen and AddPersonActivity: adding, editing and deleting
 * persons, importing a person from the phone's contacts through SearchContactActivity, and the
 * checks on name, mail and phone. The contacts come from fake ContentProviders registered under
 * the ContactsContract authority. Screens are chained by hand: started() pulls the intent a screen
 * launched, open() builds the target activity from it, and receiveResult passes its result back.
 * The top-level contacts list is reset to empty around the import tests so a list from another
 * test does not carry over.
 */
package com.dorteren.gift.secret.activities

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorteren.gift.secret.R
import com.dorteren.gift.secret.common.contacts
import com.dorteren.gift.secret.database.DataHandler
import com.dorteren.gift.secret.dialogs.ActionDialog
import com.dorteren.gift.secret.entities.Event
import com.dorteren.gift.secret.entities.Person
import com.dorteren.gift.secret.entities.RealmString
import com.vicpin.krealmextensions.queryFirst
import io.realm.RealmList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PersonJobsTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Advances the main looper's clock by 100 ms and runs the tasks that become due.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * The mail is the lowercased name at x.com, and each vararg gift becomes one RealmString.
     */
    private fun person(id: Int, name: String, phone: String? = null, vararg gifts: String) =
        Person(_id = id, _name = name, _email = "${name.lowercase()}@x.com", phoneNumber = phone,
            _giftsR = RealmList<RealmString>().apply { gifts.forEach { add(RealmString(it)) } })

    /**
     * drawn sets _exchange; the id returned by addEvent is what the screens are opened with.
     */
    private fun storeEvent(vararg persons: Person, drawn: Boolean = false) = DataHandler.addEvent(
        Event(_title = "Navidad", _exchange = drawn, _persons = RealmList<Person>().apply { addAll(persons) }))

    /**
     * Returns the stored persons' names in list order, so replacements and deletions can be
     * checked in place.
     */
    private fun storedNames(id: Int) = Event().queryFirst { equalTo("_id", id) }!!._persons!!.map { it._name }

    private fun openEvent(id: Int) = Robolectric.buildActivity(AddEventActivity::class.java,
        Intent(app, AddEventActivity::class.java).putExtra("eventId", id).putExtra("editMode", true)).setup().get()

    private fun <T : Activity> open(clazz: Class<T>, intent: Intent) = Robolectric.buildActivity(clazz, intent).setup().get()

    /**
     * Lays the list out at a fixed 1080 by 1920 size so its rows exist as child views.
     */
    private fun rows(activity: Activity, list: Int): List<View> {
        idle()
        val rv = activity.findViewById<RecyclerView>(list)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    // The next activity started for the class (skipping the permission requests' screens).
    private fun started(from: Activity, clazz: Class<*>) =
        generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component?.className == clazz.name }

    private fun Activity.type(field: Int, text: String) = findViewById<EditText>(field).setText(text)

    private fun Activity.text(field: Int) = findViewById<TextView>(field).text.toString()

    private fun Activity.tap(view: Int) = findViewById<View>(view).performClick()

    // The person screen's result, handed back to the screen that asked for it.
    private fun AddPersonActivity.returnTo(caller: Activity, request: Intent) {
        // The result is read only after the screen has finished.
        assertTrue(isFinishing)
        shadowOf(caller).receiveResult(request, shadowOf(this).resultCode, shadowOf(this).resultIntent)
    }

    // J7
    @Test
    fun addedPersonComesBackIntoTheEventsList() {
        val id = storeEvent(person(0, "Ana"))
        val event = openEvent(id)
        event.tap(R.id.imgAddPerson)
        val request = started(event, AddPersonActivity::class.java)!!
        val add = open(AddPersonActivity::class.java, request)
        // For an event that is not drawn the phone field is hidden.
        assertEquals(View.GONE, add.findViewById<View>(R.id.txtPersonPhoneNumber).visibility)
        add.type(R.id.txtPersonName, "Beto")
        // The trailing space in the mail is typed on purpose; the stored mail below has it
        // trimmed.
        add.type(R.id.txtPersonMail, "beto@x.com ")
        // Only the second gift field is filled, and just that one gift is stored.
        add.type(R.id.txtSecondGift, "Libro")
        add.tap(R.id.btnAddPerson)
        add.returnTo(event, request)
        val stored = Event().queryFirst { equalTo("_id", id) }!!._persons!!
        // The new person gets id 1, one past the existing person's 0.
        assertEquals(listOf("Ana" to 0, "Beto" to 1), stored.map { it._name to it._id })
        assertEquals("beto@x.com", stored[1]._email)
        assertEquals(listOf("Libro"), stored[1]._giftsR!!.map { it.string })
        assertEquals(listOf("Ana", "Beto"), rows(event, R.id.rvPersons).map { it.findViewById<TextView>(R.id.lblName).text })
    }

    // Opens the person screen, with the phone's contacts served by the provider, and asks to import one.
    private fun importFrom(provider: Class<out ContentProvider>): AddPersonActivity {
        contacts = emptyList()
        // Registers the given provider under the contacts authority, so the screen's contact
        // queries reach it.
        Robolectric.setupContentProvider(provider, ContactsContract.AUTHORITY)
        // With the permission already granted, the import proceeds without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val add = open(AddPersonActivity::class.java, Intent(app, AddPersonActivity::class.java).putExtra("eventId", storeEvent()))
        add.tap(R.id.lnlAddPersonFromContacts)
        return add
    }

    // J8
    @Test
    fun contactFromThePhoneFillsThePerson() {
        val add = importFrom(PhoneContacts::class.java)
        var request: Intent? = null
        val end = System.currentTimeMillis() + 10_000
        // The contacts load runs off the main thread, so the loop polls until the search screen is
        // started or 10 s pass.
        while (request == null && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
            request = started(add, SearchContactActivity::class.java)
        }
        val search = open(SearchContactActivity::class.java, request!!)
        // Bruno, who has no phone number, is left out, and the list is alphabetical even though
        // the provider returns Zoe first.
        assertEquals(listOf("Ana Gil", "Zoe Ruiz"), rows(search, R.id.rcvContacts).map { it.findViewById<TextView>(R.id.lblContactName).text })
        // The filter matches "RUI" against "Zoe Ruiz" regardless of case.
        search.type(R.id.txtSearchPerson, "RUI")
        // The filter may apply asynchronously, so this waits on the same 10 s deadline.
        while (rows(search, R.id.rcvContacts).size != 1 && System.currentTimeMillis() < end) Thread.sleep(20)
        rows(search, R.id.rcvContacts)[0].performClick()
        // Lays the list out again after the row was chosen.
        rows(search, R.id.rcvContacts)
        search.tap(R.id.btnAddContact)
        assertTrue(search.isFinishing)
        shadowOf(add).receiveResult(request, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        // The mail comes from the emails query for contact id 3.
        assertEquals("Zoe Ruiz" to "zoe@x.com", add.text(R.id.txtPersonName) to add.text(R.id.txtPersonMail))
        contacts = emptyList()
    }

    // Contacts: Ana and Zoe have phone numbers, Bruno has none and is left out.
    open class PhoneContacts : ContentProvider() {
        /**
         * Chooses the answer by the URI's last path segment: "contacts" gives three rows, "emails"
         * gives a row only when the first selection argument is "3", and any other query gives one
         * phone row built from that argument, so id "1" gets "55 1234 5671".
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            val id = args?.firstOrNull()
            return when (uri.pathSegments.last()) {
                "contacts" -> MatrixCursor(arrayOf("_id", "display_name", "has_phone_number")).apply {
                    addRow(arrayOf("3", "Zoe Ruiz", 1)); addRow(arrayOf("1", "Ana Gil", 1)); addRow(arrayOf("2", "Bruno", 0))
                }
                "emails" -> MatrixCursor(arrayOf("data1")).apply { if (id == "3") addRow(arrayOf("zoe@x.com")) }
                else -> MatrixCursor(arrayOf("data1")).apply { addRow(arrayOf("55 1234 567$id")) }
            }
        }

        /**
         * Returning true reports that the provider loaded.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    // Waits (at most 10 s) until the contacts load has locked and unlocked the screen, or the search
    // opens; then lets the loading close.
    private fun contactsLoaded(activity: Activity): Intent? {
        val end = System.currentTimeMillis() + 10_000
        var search: Intent? = null
        var locked = false
        while (search == null && System.currentTimeMillis() < end) {
            // The loading screen is seen as FLAG_NOT_TOUCHABLE on the window.
            val nowLocked = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0
            // Locked on an earlier poll and unlocked now means the load has ended.
            if (locked && !nowLocked) break
            locked = nowLocked
            idle()
            Thread.sleep(20)
            search = started(activity, SearchContactActivity::class.java)
        }
        // One more second of looper time lets the loading dialog close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return search
    }

    // J8: a failed contacts query opens no search, and the loading closes.
    @Test
    fun failedContactsQueryOpensNoSearch() {
        val add = importFrom(BrokenContacts::class.java)
        assertNull(contactsLoaded(add))
        // The loading fragment is looked up in the platform fragment manager.
        assertNull(add.fragmentManager.findFragmentByTag("loading"))
    }

    class BrokenContacts : PhoneContacts() {
        /**
         * Every query throws, so the contacts load fails.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            throw IllegalStateException("no contacts")
    }

    // The event screen's contacts permission: once the contacts are read, the loading closes.
    @Test
    fun eventScreenClosesItsLoadingOnceContactsAreRead() {
        contacts = emptyList()
        val event = openEvent(storeEvent())
        // The permission callback is called directly, granted, instead of going through a system
        // prompt.
        event.onRequestPermissionsResult(79, arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Only the wait matters here; whether a search intent was started is not checked.
        contactsLoaded(event)
        assertNull(event.fragmentManager.findFragmentByTag("loading"))
    }

    // J9
    @Test
    fun tappedPersonIsEditedInPlace() {
        val id = storeEvent(person(0, "Ana"), person(1, "Beto", null, "Libro", "Taza"))
        val event = openEvent(id)
        // A tap on the row's container, not its options button, opens the person for editing.
        rows(event, R.id.rvPersons)[1].findViewById<View>(R.id.rllContainer).performClick()
        val request = started(event, AddPersonActivity::class.java)!!
        val add = open(AddPersonActivity::class.java, request)
        // The two stored gifts fill the first and second gift fields in order.
        assertEquals(listOf("Beto", "beto@x.com", "Libro", "Taza"),
            listOf(R.id.txtPersonName, R.id.txtPersonMail, R.id.txtFirstGift, R.id.txtSecondGift).map { add.text(it) })
        add.type(R.id.txtPersonName, "Bea")
        add.tap(R.id.btnAddPerson)
        add.returnTo(event, request)
        // The edited person replaces the old one at the same position.
        assertEquals(listOf("Ana", "Bea"), storedNames(id))
        assertEquals(listOf("Ana", "Bea"), rows(event, R.id.rvPersons).map { it.findViewById<TextView>(R.id.lblName).text })
    }

    // J10
    @Test
    fun personIsDeletedFromThePopupAfterConfirmation() {
        val id = storeEvent(person(0, "Ana"), person(1, "Beto"), person(2, "Caro"))
        val event = openEvent(id)
        rows(event, R.id.rvPersons)[1].findViewById<View>(R.id.imgUserOptions).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.lbl_delete).performClick()
        idle()
        // Realm is read right after the confirmation click with no idle in between, so the delete
        // must take effect within the click.
        event.supportFragmentManager.fragments.filterIsInstance<ActionDialog>().last().btnAction!!.performClick()
        assertEquals(listOf("Ana", "Caro"), storedNames(id))
        assertEquals(listOf("Ana", "Caro"), rows(event, R.id.rvPersons).map { it.findViewById<TextView>(R.id.lblName).text })
    }

    // Fills the form, presses the button and returns the error each field shows (null when none).
    private fun AddPersonActivity.errorsFor(name: String, mail: String, phone: String = ""): List<CharSequence?> {
        val fields = listOf(R.id.txtPersonName, R.id.txtPersonMail, R.id.txtPersonPhoneNumber).map { findViewById<EditText>(it) }
        // Each field's error is cleared before the press, so the result shows only the errors from
        // this attempt.
        fields.zip(listOf(name, mail, phone)).forEach { (field, text) -> field.setText(text); field.error = null }
        tap(R.id.btnAddPerson)
        return fields.map { it.error }
    }

    @Test
    fun newPersonNeedsNameValidMailAndAnUnusedMail() {
        val add = open(AddPersonActivity::class.java, Intent(app, AddPersonActivity::class.java)
            .putExtra("eventId", storeEvent(person(0, "Ana"))).putExtra("emails", arrayListOf("ana@x.com")))
        assertEquals(listOf(add.getString(R.string.err_name_required), null, null), add.errorsFor("", "beto@x.com"))
        assertEquals(listOf(null, add.getString(R.string.err_invalid_email), null), add.errorsFor("Beto", "beto@x"))
        // The leading space is trimmed, so the mail collides with the one already in use.
        assertEquals(listOf(null, add.getString(R.string.err_email_exists), null), add.errorsFor("Beto", " ana@x.com"))
        assertFalse(add.isFinishing)
    }

    @Test
    fun editedPersonInDrawnEventKeepsOwnMailAndPhoneButNotOthers() {
        val id = storeEvent(person(0, "Ana", "5550001111"), person(1, "Beto", "5550002222"), drawn = true)
        val add = open(AddPersonActivity::class.java, Intent(app, AddPersonActivity::class.java)
            .putExtra("eventId", id).putExtra("_email", "ana@x.com"))
        // In a drawn event the phone field is shown.
        assertEquals(View.VISIBLE, add.findViewById<View>(R.id.txtPersonPhoneNumber).visibility)
        assertEquals(listOf(null, add.getString(R.string.err_email_exists), null), add.errorsFor("Ana", "beto@x.com", "5550001111"))
        // Another person's phone number is refused just as their mail is.
        assertEquals(listOf(null, null, add.getString(R.string.err_phone_exists)), add.errorsFor("Ana", "ana@x.com", "5550002222"))
        assertFalse(add.isFinishing)
        // With the person's own mail and phone there are no errors, and the screen finishes.
        assertEquals(listOf(null, null, null), add.errorsFor("Ana", "ana@x.com", "5550001111"))
        assertTrue(add.isFinishing)
    }
}
