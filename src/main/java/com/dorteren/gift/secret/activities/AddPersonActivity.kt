/*
 * Runs the screen where the user adds or edits one person of an event (name, email, an optional
 * phone, up to three gift ideas) and hands the entered values back to the calling activity as a
 * result intent. onCreate injects the presenter, gives it this activity as context and view, and
 * asks it to load the event named by the "eventId" extra. Setup continues in the onEventLoad
 * callback: it works out which person is being edited, then builds the toolbar and views, which
 * read addEventPresenter.event and so must wait until that callback. Importing from contacts goes
 * through a runtime permission, the presenter's contact list and SearchContactActivity (request
 * code 70), and ends in onActivityResult, which fills the fields. The button label and
 * makeExchange together decide which extras the result carries.
 */
package com.dorteren.gift.secret.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import com.eazypermissions.common.model.PermissionResult
import com.eazypermissions.coroutinespermission.PermissionManager
import com.google.android.gms.ads.AdRequest
import com.google.firebase.analytics.FirebaseAnalytics
import com.dorteren.gift.secret.R
import com.dorteren.gift.secret.common.contacts
import com.dorteren.gift.secret.common.getApp
import com.dorteren.gift.secret.common.isValidMail
import com.dorteren.gift.secret.common.lockScreen
import com.dorteren.gift.secret.common.unlockScreen
import com.dorteren.gift.secret.components.ExchangeComponent
import com.dorteren.gift.secret.entities.Person
import com.dorteren.gift.secret.entities.PhoneContact
import com.dorteren.gift.secret.entities.RealmString
import com.dorteren.gift.secret.modules.ExchangeModule
import com.dorteren.gift.secret.presenters.AddEventPresenter
import com.dorteren.gift.secret.views.AddEventView
import com.elravex.common.DorterenHelper
import io.realm.RealmList
import java.io.Serializable
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_add_person.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Is both the activity and the AddEventView that its presenter reports to; most view callbacks are
 * no-ops here.
 */
class AddPersonActivity : BaseActivity(), AddEventView {
    @Inject
    lateinit var addEventPresenter: AddEventPresenter
    /**
     * Email read from the "_email" extra; when it is non-empty it is used to look up the edited
     * person through the presenter.
     */
    var personEmail = ""
    /**
     * Read from the "selectedIndex" extra in onEventLoad, -1 when absent.
     */
    var selectedIndex = -1
    var personName = ""
    var personPhone = ""
    /**
     * A non-null value puts the screen in edit mode: fields are prefilled, text watchers are
     * installed for exchange events, and validate takes its edit branch.
     */
    var person: Person? = null
    /**
     * Emails passed in the "emails" extra; validate uses them only for a new person in a
     * non-exchange event, to reject a duplicate address.
     */
    var emailsSaved: ArrayList<String>? = null
    /**
     * Set by the email and name watchers; when the button shows the SMS label, true makes the
     * result carry "makeExchange" instead of the "toSendSms" extras.
     */
    var makeExchange = false
    /**
     * Built on first access, which is the inject call at the start of onCreate.
     */
    private val componentEvent: ExchangeComponent by lazy {
        getApp()
            .component
            .plus(ExchangeModule())
    }

    companion object {
        /**
         * Companion list shared by every instance and kept beyond the activity's life; only the
         * fallback in goToSearchContact adds to it, and nothing here clears it, so each fallback
         * adds to what earlier ones left.
         */
        val staticContacts = ArrayList<PhoneContact>()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so addEventPresenter is ready before any later step
        // uses it.
        componentEvent.inject(this)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_person)
        addEventPresenter.kContext = this
        addEventPresenter.kView = this
        // A missing "eventId" passes -1; the views are set up in onEventLoad, not here.
        addEventPresenter.requestEvent(intent.getIntExtra("eventId", -1))
        // Failures reading the extra or loading the ad are swallowed so the screen still opens.
        try {
            emailsSaved = intent.getStringArrayListExtra("emails")
        } catch (e: Exception) {
        }

        try {
            setUpAdMob()
        } catch (e: Exception) {
        }
    }

    /**
     * The toolbar's up arrow acts as back; the item is still passed on to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun initToolbar() {
        setSupportActionBar(toolbar)
        // The !! assumes setSupportActionBar above has installed an action bar.
        supportActionBar!!.title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun initViews() {
        // Fields are filled before any watcher is added below, so prefilling does not change the
        // button label or makeExchange.
        if (person != null) {
            txtPersonMail.setText(person!!._email)
            txtPersonName.setText(person!!._name)
            // Each gift index has its own try so that a null list or one shorter than three leaves
            // the missing fields blank; with two stored gifts, index 2 throws and the third field
            // stays empty.
            try {
                txtFirstGift.setText(person!!._giftsR!![0].string)
            } catch (e: Exception) {
            }
            try {
                txtSecondGift.setText(person!!._giftsR!![1].string)
            } catch (e: Exception) {
            }
            try {
                txtThirdGift.setText(person!!._giftsR!![2].string)
            } catch (e: Exception) {
            }
            try {
                // A null phoneNumber makes the !! throw, which is caught, so the field stays
                // empty.
                if (person?.phoneNumber?.isNotEmpty()!!)
                    txtPersonPhoneNumber.setText(person?.phoneNumber)
            } catch (e: Exception) {
            }
            btnAddPerson.text = getString(R.string.edit)
        }
        btnAddPerson?.setOnClickListener {
            if (validate()) {
                val intent = Intent()
                // The SMS path is taken only when the label has been switched to
                // save_person_send_sms, which only the watchers below do, and they exist only when
                // editing in an exchange event.
                val makeSMS = btnAddPerson?.text == getString(R.string.save_person_send_sms)
                if (makeSMS) {
                    // A changed email or name sends "makeExchange"; otherwise a non-empty phone
                    // sends "toSendSms" with the person's _to_mail.
                    if (makeExchange) {
                        intent.putExtra("makeExchange", makeExchange)
                    } else {
                        val phoneNumber = txtPersonPhoneNumber.text.toString()
                        if (phoneNumber.isNotEmpty()) {
                            intent.putExtra("toSendSms", true)
                            intent.putExtra("toSend", person?._to_mail)
                        }
                    }
                }
                // Gifts are gathered in field order, skipping empty ones, so blanks close up:
                // "Book", empty, "Mug" gives ["Book", "Mug"].
                val list = RealmList<RealmString>()
                if (!txtFirstGift.text.isNullOrEmpty()) {
                    list.add(RealmString(txtFirstGift.text.toString()))
                }
                if (!txtSecondGift.text.isNullOrEmpty()) {
                    list.add(RealmString(txtSecondGift.text.toString()))
                }
                if (!txtThirdGift.text.isNullOrEmpty()) {
                    list.add(RealmString(txtThirdGift.text.toString()))
                }
                // The phone is returned only for exchange events with a filled field; otherwise it
                // stays "" and no "phone" extra is added.
                var phoneWhatsApp =
                    if (addEventPresenter.event!!._exchange && !txtPersonPhoneNumber.text.isNullOrEmpty()
                    )
                        txtPersonPhoneNumber.text.toString()
                    else ""
                try {
                    intent.putExtra("name", txtPersonName.text.toString())
                    intent.putExtra("email", txtPersonMail.text.toString().trim())
                    if (addEventPresenter.event!!._exchange && phoneWhatsApp.trim().isNotEmpty()
                    ) {
                        intent.putExtra("phone", phoneWhatsApp.trim())
                    }
                    val giftsList = ArrayList<String>()
                    for (item in list) {
                        giftsList.add(item.string)
                    }
                    // The cast selects the Serializable overload of putExtra.
                    intent.putExtra("gifts", giftsList as Serializable)
                    // The result is set and the activity finished together; if anything above
                    // throws, the activity stays open with no result.
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                } catch (e: Exception) {
                }
            }
        }

        lnlAddPersonFromContacts.setOnClickListener {
            // Below Android M there is no runtime request, so permissionAccepted is called
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                askForContactsPermission()
            } else {
                permissionAccepted()
            }
        }
        // Only exchange events show the phone field and SMS note, and only edit mode adds watchers
        // that can switch the button to the SMS action.
        if (addEventPresenter.event!!._exchange) {
            txtPersonPhoneNumber.visibility = View.VISIBLE
            lblSmsInfo.visibility = View.VISIBLE
            if (person != null) {
                txtPersonPhoneNumber.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                    }

                    override fun beforeTextChanged(
                        s: CharSequence?, start: Int, count: Int, after: Int
                    ) {
                    }

                    // Non-empty text selects the SMS label and empty text the edit label;
                    // makeExchange is always cleared, so a phone edit after a name or email change
                    // overrides it.
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        try {
                            Log.d("Texting", " $s")
                            if (s!!.isNotEmpty()) {
                                btnAddPerson.text = getString(R.string.save_person_send_sms)
                            } else {
                                btnAddPerson.text = getString(R.string.edit)
                            }
                        } catch (e: Exception) {
                        }
                        makeExchange = false
                    }
                })

                txtPersonMail.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {}
                    override fun beforeTextChanged(
                        s: CharSequence?, start: Int, count: Int, after: Int
                    ) {
                    }

                    // Selects the SMS label and sets makeExchange only when the text is non-empty,
                    // differs from the stored email and passes isValidMail; any other text reverts
                    // both.
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        try {
                            Log.d("Texting", " $s")
                            if (s!!.isNotEmpty() && person?._email != s.toString() && (
                                    s.toString()
                                ).isValidMail()
                            ) {
                                btnAddPerson.text = getString(R.string.save_person_send_sms)
                                makeExchange = true
                            } else {
                                btnAddPerson.text = getString(R.string.edit)
                                makeExchange = false
                            }
                        } catch (e: Exception) {
                        }
                    }
                })

                txtPersonName.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {}
                    override fun beforeTextChanged(
                        s: CharSequence?, start: Int, count: Int, after: Int
                    ) {
                    }

                    // Like the email watcher, but any non-empty name different from the stored one
                    // qualifies, with no format check.
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        try {
                            Log.d("Texting", " $s")
                            if (s!!.isNotEmpty() && person?._name != s.toString()) {
                                btnAddPerson.text = getString(R.string.save_person_send_sms)
                                makeExchange = true
                            } else {
                                btnAddPerson.text = getString(R.string.edit)
                                makeExchange = false
                            }
                        } catch (e: Exception) {
                        }
                    }
                })
            }
        } else {
            txtPersonPhoneNumber.visibility = View.GONE
            lblSmsInfo.visibility = View.GONE
        }
        // Gift fields are read-only for exchange events, so the returned gifts are whatever was
        // prefilled.
        if (addEventPresenter.event!!._exchange) {
            disableGiftsFields()
        }
    }

    private fun disableGiftsFields() {
        txtFirstGift.isEnabled = false
        txtSecondGift.isEnabled = false
        txtThirdGift.isEnabled = false
    }

    /**
     * Opens the messaging app with an smsto: URI for the person's phone and the presenter's
     * message as "sms_body"; the analytics event is logged in its own try so a failure there does
     * not affect sending.
     */
    private fun sendSMS(person: Person) {
        val msg: String = addEventPresenter.getMessage(person)
        val uri: Uri = Uri.parse("smsto:" + person.phoneNumber)
        val it = Intent(Intent.ACTION_SENDTO, uri)
        it.putExtra("sms_body", msg)
        startActivity(it)
        try {
            val analytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "SMS")
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
        } catch (e: Exception) {
        }
    }

    /**
     * The callbacks below are required by AddEventView; this screen takes no action on them.
     */
    override fun onEventAddedSuccess() {

    }

    override fun onEventAddedFailure() {

    }

    override fun onEventLogSent() {

    }

    override fun onEventLogFailure(e: Throwable) {

    }

    override fun onPersonDeleted() {

    }

    /**
     * Resolves the person in order: lookup through the presenter by "_email", then, if that finds
     * nothing, plain extras; only after that are the toolbar and views built.
     */
    override fun onEventLoad(isNewEvent: Boolean) {
        personEmail = intent?.getStringExtra("_email") ?: ""
        selectedIndex = intent.getIntExtra("selectedIndex", -1)
        if (personEmail.isNotEmpty()) {
            person = addEventPresenter.requestPerson(personEmail)
        }
        if (person == null && intent != null && intent.extras != null) {
            // Both "_email" and "_name" must be present; "_phone" and "_gifts" are optional. Since
            // person stays null here, no watchers are added and the label stays on edit.
            if (intent.extras!!.get("_email") != null && intent.extras!!.get("_name") != null) {
                personEmail = intent.getStringExtra("_email")!!
                personName = intent.getStringExtra("_name")!!
                txtPersonName.setText(personName)
                txtPersonMail.setText(personEmail)
                if (intent.extras!!.get("_phone") != null) {
                    personPhone = intent.getStringExtra("_phone")!!
                    txtPersonPhoneNumber.setText(personPhone)
                }
                if (intent.extras!!.get("_gifts") != null) {
                    val giftsList: ArrayList<String> = intent.getStringArrayListExtra("_gifts")!!
                    if (giftsList.isNotEmpty()) {
                        // Index 0 is safe after the isNotEmpty check; indexes 1 and 2 are caught
                        // for shorter lists.
                        if (!giftsList[0].isNullOrEmpty()) txtFirstGift.setText(
                            giftsList[0]
                        )
                        try {
                            if (!giftsList[1].isNullOrEmpty()) txtSecondGift.setText(
                                giftsList[1]
                            )
                        } catch (e: Exception) {
                        }
                        try {
                            if (!giftsList[2].isNullOrEmpty()) txtThirdGift.setText(
                                giftsList[2]
                            )
                        } catch (e: Exception) {
                        }
                    }
                }
                btnAddPerson.text = getString(R.string.edit)
            }
        }
        // Must come after the event has loaded, because initViews dereferences
        // addEventPresenter.event with !!.
        initToolbar()
        initViews()
    }

    override fun handleOptionToolbar() {

    }

    private fun askForContactsPermission() {
        // Runs on the main dispatcher so the outcome can touch the UI. ShowRational asks again at
        // once, a plain denial does nothing, and a permanent denial offers the settings dialog.
        CoroutineScope(Dispatchers.Main).launch {
            when (PermissionManager.requestPermissions(
                this@AddPersonActivity,
                100,
                android.Manifest.permission.READ_CONTACTS
            )) {
                is PermissionResult.PermissionGranted -> {
                    contactsPermissionAccepted()
                }
                is PermissionResult.PermissionDenied -> {
                }
                is PermissionResult.ShowRational -> {
                    askForContactsPermission()
                }
                is PermissionResult.PermissionDeniedPermanently -> {
                    showDialogAskForContactsPermission()
                }
            }
        }
    }

    private fun showDialogAskForContactsPermission() {
        AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert).apply {
            setTitle(resources.getString(R.string.app_name))
            setMessage(resources.getString(R.string.contacts_permission_message))
            // Dismisses first, then leaves for the system settings through DorterenHelper so the
            // user can grant the permission there.
            setPositiveButton(resources.getString(R.string.go_to_settings)) { dialog, _ ->
                dialog.dismiss()
                DorterenHelper.goToSettings(this@AddPersonActivity)
            }
            setNegativeButton(resources.getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
        }.create().show()
    }

    /**
     * Uses the top-level contacts cache when it has entries; otherwise it shows loading and asks
     * the presenter after a 2000 ms delay. The catch covers only scheduling, not the delayed call,
     * whose outcome arrives in onContactsFound, onContactsNotFound or onContactsError, each of
     * which unlocks and dismisses loading.
     */
    private fun contactsPermissionAccepted() {
        this.lockScreen()
        if (contacts.isNullOrEmpty()) {
            loading()
        }
        try {
            if (contacts.isNullOrEmpty()) {
                Handler().postDelayed({
                    addEventPresenter.getContactList()
                }, 2000L)
            } else {
                onContactsFound(contacts!!)
            }
        } catch (e: Exception) {
            this.unlockScreen()
            dismissLoading()
        }
    }

    /**
     * Undoes lockScreen and the loading state from contactsPermissionAccepted, then opens the
     * contact search.
     */
    override fun onContactsFound(contacts: List<PhoneContact>) {
        this.unlockScreen()
        dismissLoading()
        Log.d("ContactsFound", contacts.toString())
        goToSearchContact(contacts)
    }

    override fun onContactsNotFound() {
        this.unlockScreen()
        dismissLoading()
        Log.d("Contacts", "onContactsNotFound")
    }

    override fun onResentMail() {

    }

    override fun onResentToOneSuccess() {

    }

    override fun onResentToOneFailed(e: Throwable) {

    }

    /**
     * Only restores the screen; no message is shown for the error text.
     */
    override fun onContactsError(error: String) {
        this.unlockScreen()
        dismissLoading()
    }

    override fun onSentMail() {

    }

    override fun onSentMailError(ex: Throwable) {

    }

    /**
     * Checks run in a fixed order: an empty name is flagged first, and only if the name is present
     * is the email format checked. Duplicate checks then depend on mode, and a failure sets a
     * field error while later checks still run, so several errors can show at once.
     */
    private fun validate(): Boolean {
        var result = true
        val correctMail = txtPersonMail.text.toString().trim()
        if (txtPersonName.text.toString().isEmpty()) {
            result = false
            txtPersonName.requestFocus()
            txtPersonName.error = getString(R.string.err_name_required)
        } else if (!correctMail.isValidMail()) {
            result = false
            txtPersonMail.error = getString(R.string.err_invalid_email)
            txtPersonMail.requestFocus()
        }
        if (person != null) {
            // The stored email is compared with the untrimmed text, while the duplicate loop
            // compares trimmed values.
            if (person?._email != txtPersonMail.text.toString() && addEventPresenter.event != null && addEventPresenter.event!!._persons != null) {
                for (it in addEventPresenter.event!!._persons!!) {
                    if (it._email!!.trim() == txtPersonMail.text.toString().trim()) {
                        txtPersonMail.error = getString(R.string.err_email_exists)
                        result = false
                    }
                }
            }
            // When both the stored and entered phones are non-empty, duplicates are checked only
            // if the phone changed, and the method returns early, skipping the general phone check
            // below. Example: stored "555" kept as "555" gives no phone check at all.
            if (person!!.phoneNumber.isNullOrEmpty() || txtPersonPhoneNumber.text.toString().isNullOrEmpty()) {
                // Without a phone on both sides, the general phone check below applies
            } else {
                if (person!!.phoneNumber
                        ?.trim() != txtPersonPhoneNumber.text.toString().trim() && addEventPresenter.event != null && addEventPresenter.event!!._persons != null
                ) {
                    for (it in addEventPresenter.event!!._persons!!) {
                        if (it.phoneNumber
                                ?.trim() == txtPersonPhoneNumber.text.toString().trim()
                        ) {
                            txtPersonPhoneNumber.error = getString(R.string.err_phone_exists)
                            result = false
                        }
                    }
                }
                return result
            }
        } else if (addEventPresenter.event!!._exchange) {
            if (addEventPresenter.event != null && addEventPresenter.event!!._persons != null) {
                for (it in addEventPresenter.event!!._persons!!) {
                    if (it._email!!.trim() == txtPersonMail.text.toString().trim()) {
                        txtPersonMail.error = getString(R.string.err_email_exists)
                        result = false
                    }
                }
            }
        } else {
            // A new person in a non-exchange event is checked only against emailsSaved from the
            // intent.
            if (!emailsSaved.isNullOrEmpty()) {
                for (it in emailsSaved!!) {
                    if (it.trim() == txtPersonMail.text.toString().trim()) {
                        txtPersonMail.error = getString(R.string.err_email_exists)
                        result = false
                    }
                }
            }
        }
        // Reached for new persons and for edits where either phone is empty; compares the trimmed
        // phone against every person in the event.
        if (txtPersonPhoneNumber.text.toString().isEmpty()) {
            // Nothing to check when the phone field is empty
        } else {
            if (addEventPresenter.event != null && addEventPresenter.event!!._persons != null) {
                for (it in addEventPresenter.event!!._persons!!) {
                    if (it.phoneNumber?.trim() == txtPersonPhoneNumber.text.toString()
                            .trim()
                    ) {
                        txtPersonPhoneNumber.error = getString(R.string.err_phone_exists)
                        result = false
                    }
                }
            }
        }
        return result
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Always unlocks, undoing lockScreen from contactsPermissionAccepted, even when the search
        // is cancelled.
        this.unlockScreen()
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 70) {
                // Request code 70 matches goToSearchContact; the picked contact arrives as the
                // serializable "phoneContact" extra.
                setPhoneContact(data?.getSerializableExtra("phoneContact") as PhoneContact)
            }
        }
    }

    /**
     * The phone is copied only for exchange events; in edit mode these setText calls fire the
     * watchers, so the label and makeExchange follow the picked contact.
     */
    private fun setPhoneContact(phoneContact: PhoneContact) {
        txtPersonName.setText(phoneContact.name)
        if (addEventPresenter.event!!._exchange) {
            txtPersonPhoneNumber.setText(phoneContact.phoneNumber)
        }
        txtPersonMail.setText(phoneContact.mail)
    }

    /**
     * The list is not put in the intent; it is used only in the fallback, which appends it to
     * staticContacts and retries only when that list is non-empty.
     */
    private fun goToSearchContact(contacts: List<PhoneContact>) {
        try {
            val intent = Intent(this, SearchContactActivity::class.java)
            intent.putExtra("_exchange", addEventPresenter.event!!._exchange)
            startActivityForResult(intent, 70)
        } catch (e: Exception) {
            try {
                staticContacts.addAll(contacts)
                if (staticContacts.isNotEmpty()) {
                    val intent = Intent(this, SearchContactActivity::class.java)
                    intent.putExtra("_exchange", addEventPresenter.event!!._exchange)
                    startActivityForResult(intent, 70)
                }
            } catch (e2: Exception) {
            }
        }
    }

    private fun setUpAdMob() {
        // Loads a default AdRequest into adView; onCreate swallows any failure.
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }
}
