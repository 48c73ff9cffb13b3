/*
 * Runs the screen that creates or edits a gift-exchange event. It loads the event through the
 * injected AddEventPresenter and fills the form from it. Field values are written back into the
 * presenter's event when focus leaves a field, when a date, time or map place is picked, and when
 * the user leaves the screen. Persons are added or edited through AddPersonActivity with
 * startActivityForResult, and onActivityResult merges the result into the event's person list. A
 * draw or a resend goes through a confirmation dialog, an optional interstitial ad, then send(),
 * and the presenter answers through the AddEventView callbacks. Most handlers dereference
 * addEventPresenter.event with !!, so they assume onEventLoad has already delivered an event.
 */
package com.dorteren.gift.secret.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dorteren.gift.secret.PopUpWidget
import com.dorteren.gift.secret.R
import com.dorteren.gift.secret.adapters.PersonAdapter
import com.dorteren.gift.secret.common.getApp
import com.dorteren.gift.secret.common.hideKeyboard
import com.dorteren.gift.secret.common.lockScreen
import com.dorteren.gift.secret.common.showKeyboard
import com.dorteren.gift.secret.common.same
import com.dorteren.gift.secret.common.toZeroString
import com.dorteren.gift.secret.common.unlockScreen
import com.dorteren.gift.secret.common.validateEmpty
import com.dorteren.gift.secret.components.ExchangeComponent
import com.dorteren.gift.secret.dialogs.ActionDialog
import com.dorteren.gift.secret.dialogs.AddPersonDialog
import com.dorteren.gift.secret.entities.Event
import com.dorteren.gift.secret.entities.Person
import com.dorteren.gift.secret.entities.PhoneContact
import com.dorteren.gift.secret.entities.RealmString
import com.dorteren.gift.secret.error.NoInternetException
import com.dorteren.gift.secret.modules.ExchangeModule
import com.dorteren.gift.secret.presenters.AddEventPresenter
import com.dorteren.gift.secret.views.AddEventView
import com.elravex.common.Global
import com.elravex.common.DorterenLogger
import com.elravex.interfaces.DorterenPermissionListener
import io.realm.RealmList
import kotlinx.android.synthetic.main.activity_event_add.*
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import javax.inject.Inject
import kotlin.text.toDoubleOrNull
import kotlin.text.replace
import kotlin.text.split

/**
 * Serves as the presenter's view (it is assigned to kView) and as the permission listener, whose
 * accepted path asks the presenter for the contact list.
 */
class AddEventActivity : BaseActivity(), AddEventView, DorterenPermissionListener {

    /**
     * Filled by component.inject in onCreate, before any use; kContext and kView are set on it
     * right after the layout is built.
     */
    @Inject
    lateinit var addEventPresenter: AddEventPresenter

    private var addPersonDialog: AddPersonDialog? = null

    /**
     * Assigned only in initEditMode, from the stored coordinates; isTheSame reads it, and
     * isTheSame returns early outside edit mode.
     */
    private lateinit var locationLat: LatLng

    /**
     * Snapshot list that isTheSame compares pairwise against the event's persons; initEditMode
     * sets it to an empty RealmList, and a makeExchange result sets it to the event's current
     * list.
     */
    private lateinit var persons: RealmList<Person>

    /**
     * Read once from the "editMode" extra and false when the extra is absent; it decides whether
     * the form is prefilled, whether the options menu is inflated and where the sent dialog leads.
     */
    internal val editMode: Boolean by lazy {
        intent.getBooleanExtra("editMode", false)
    }
    /**
     * Set by onEventLoad and passed on to handleDevLogEvent.
     */
    private var isNewEvent = false

    /**
     * -1 means the next AddPersonActivity result is a new person; a non-negative value is the list
     * position being edited. onPersonAdded resets it to -1 after each result.
     */
    private var selectedIndex = -1
    /**
     * Taken from the "eventId" extra, -1 when absent, and passed to AddPersonActivity.
     */
    private var eventId = -1
    /**
     * Built on first access, which is the inject call in onCreate, by extending the app component
     * with ExchangeModule.
     */
    private val component: ExchangeComponent by lazy {
        getApp().component.plus(ExchangeModule())
    }

    /**
     * Both pickers are rebuilt each time callDatePicker or callTimePicker runs.
     */
    private lateinit var datePickerDialog: DatePickerDialog
    private lateinit var timePickerDialog: TimePickerDialog

    /**
     * Set by send outside edit mode; the sent dialog's continue action then opens the events list
     * instead of only finishing.
     */
    private var eventCreated = false

    /**
     * Centre of the circular reveal, read from the intent; unRevealActivity collapses the circle
     * back to the same point.
     */
    private var revealX = 0
    private var revealY = 0

    /**
     * Kept from onCreateOptionsMenu so handleOptionToolbar can retitle and hide items later; it
     * stays null until the menu is created.
     */
    var menu: Menu? = null

    /**
     * Becomes true after any add, edit or delete of a person; while true, handleOptionToolbar
     * keeps the resend-mail item hidden.
     */
    private var personsModified: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        eventCreated = false
        // Injection must come first, because the presenter is used below in this method and by
        // every listener wired in init.
        component.inject(this)
        // On API 26 the orientation is left as declared; every other version is forced to
        // portrait.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            // Do nothing
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        super.onCreate(savedInstanceState)

        // The layout must be set before init, which wires listeners on the views of this layout.
        setContentView(R.layout.activity_event_add)
        this.hideKeyboard()
        eventId = intent.getIntExtra("eventId", -1)
        init(eventId)

        // The presenter needs its context and view before requestEvent, because it reports the
        // loaded event back through onEventLoad on kView.
        addEventPresenter.kContext = this
        addEventPresenter.kView = this
        addEventPresenter.requestEvent(intent.getIntExtra("eventId", -1))

        // Only when both reveal extras are present is the root hidden and then revealed. The
        // reveal waits for the first layout so the root has a width and height for the radius, and
        // the listener removes itself so the reveal runs once.
        if (intent.hasExtra(EXTRA_CIRCULAR_REVEAL_X) && intent.hasExtra(EXTRA_CIRCULAR_REVEAL_Y)) {
            //Hide root view first. We gonna use a callback to display it again.
            rootLayout.visibility = View.INVISIBLE

            revealX = intent.getIntExtra(EXTRA_CIRCULAR_REVEAL_X, 0)
            revealY = intent.getIntExtra(EXTRA_CIRCULAR_REVEAL_Y, 0)

            val  viewTreeObserver = rootLayout.viewTreeObserver
            if (viewTreeObserver.isAlive) {
                viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        revealActivity(revealX, revealY)
                        rootLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                })
            }
        } else {
            rootLayout.visibility = View.VISIBLE
        }

        // The interstitial is loaded up front so prepareToSendMail can show it at once. onAdOpened
        // calls send(typeSelected), so the mail goes out when the ad opens rather than after it
        // closes.
        mInterstitialAd = InterstitialAd(this);
        mInterstitialAd.adUnitId = getString(R.string.ad_exchange_done_id)
        mInterstitialAd.loadAd(AdRequest.Builder().build());
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
            }

            override fun onAdFailedToLoad(errorCode: Int) {
            }

            override fun onAdOpened() {
                send(typeSelected)
            }

            override fun onAdClicked() {
            }

            override fun onAdLeftApplication() {

            }

            override fun onAdClosed() {

            }
        }

        // Any exception from loading the banner ad is swallowed, and the screen continues without
        // it.
        try {
            setUpAdMob()
        } catch (e: Exception) {
        }

        disableCopyPastePrices()
    }

    /**
     * Returning false from onCreateActionMode stops the copy/paste bar from appearing. Together
     * with disabling long clicks and text selection, this leaves typing as the way to enter
     * prices, which the "$" TextWatchers in init then reformat.
     */
    private fun disableCopyPastePrices() {
        // Refuses the copy/paste action mode on the price fields
        val callBackActionMode = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                return false
            }

            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                return false
            }

            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
                return false
            }

            override fun onDestroyActionMode(mode: ActionMode?) {
            }
        }
        txtEventPriceFrom.customSelectionActionModeCallback = callBackActionMode
        txtEventPriceTo.customSelectionActionModeCallback = callBackActionMode

        txtEventPriceFrom.isLongClickable = false
        txtEventPriceFrom.setTextIsSelectable(false)

        txtEventPriceTo.isLongClickable = false
        txtEventPriceTo.setTextIsSelectable(false)
    }

    /**
     * The end radius is 1.1 times the larger side, so the circle covers the corners from any
     * centre; for a 1080 by 1920 root that is 1920 * 1.1 = 2112 px. The circle grows from radius 0
     * at (x, y) over 400 ms. Below API 21 the screen is finished instead of shown.
     */
    private fun revealActivity(x: Int, y: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val finalRadius = (Math.max(rootLayout.width, rootLayout.height) * 1.1).toFloat()

            // create the animator for this view (the start radius is zero)
            val circularReveal = ViewAnimationUtils.createCircularReveal(rootLayout, x, y, 0f, finalRadius)
            circularReveal.duration = 400
            circularReveal.interpolator = AccelerateInterpolator()

            // make the view visible and start the animation
            rootLayout.visibility = View.VISIBLE
            circularReveal.start()
        } else {
            finish()
        }
    }

    /**
     * Plays the reveal in reverse, from the full radius down to 0 at the same centre. The root is
     * hidden and the activity finished only when the animation ends; below API 21 it finishes at
     * once.
     */
    fun unRevealActivity() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            finish()
        } else {
            val finalRadius = (Math.max(rootLayout.width, rootLayout.height) * 1.1).toFloat()
            val circularReveal = ViewAnimationUtils.createCircularReveal(rootLayout, revealX, revealY, finalRadius, 0f)
            circularReveal.duration = 400

            // make the view invisible when the animation is done
            circularReveal.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    rootLayout.visibility = View.INVISIBLE
                    finish()
                }
            })

            // start the animation
            circularReveal.start()
        }
    }

    /**
     * The form is written into the event and saved before the activity finishes, and RESULT_OK is
     * set on every back press.
     */
    override fun onBackPressed() {
        this.hideKeyboard()
        saveEventOnBack()
        setResult(Activity.RESULT_OK)
        super.onBackPressed()
    }

    /**
     * Called from onEventLoad, after the event exists, because every listener here writes into
     * addEventPresenter.event. The place field's IME action is NEXT while the price row is shown,
     * so the keyboard moves on to the prices, and DONE otherwise.
     */
    fun initListeners() {
        if (swPrice.isChecked) {
            txtEventPlace.imeOptions = EditorInfo.IME_ACTION_NEXT
        } else {
            txtEventPlace.imeOptions = EditorInfo.IME_ACTION_DONE
        }
        // Turning the switch on shows the price row, focuses the minimum price and copies both
        // parsed prices into the event. Turning it off hides the row and stores -1.0 for both
        // prices.
        swPrice.setOnCheckedChangeListener { _, b ->
            if (b) {
                txtEventPriceFrom.requestFocus()
                txtEventPriceFrom.showKeyboard()
                txtEventPlace.imeOptions = EditorInfo.IME_ACTION_NEXT
                lnlPrice.visibility = View.VISIBLE
                // Prices are parsed after removing "$" and ","; for example "$1,250.5" gives
                // 1250.5, and empty or unparsable text gives 0.0.
                addEventPresenter.event!!._minPrice = txtEventPriceFrom.text.toString().replace("$", "").replace(",", "").toDoubleOrNull() ?: 0.0
                addEventPresenter.event!!._maxPrice = txtEventPriceTo.text.toString().replace("$", "").replace(",", "").toDoubleOrNull() ?: 0.0
            } else {
                txtEventPlace.clearFocus()
                txtEventPriceFrom.requestFocus()
                this.hideKeyboard()
                txtEventPlace.imeOptions = EditorInfo.IME_ACTION_DONE
                lnlPrice.visibility = View.GONE
                // -1.0 is the "no price range" value that initEditMode and isTheSame test for.
                addEventPresenter.event!!._minPrice = -1.0
                addEventPresenter.event!!._maxPrice = -1.0
            }
        }
        // Each focus change recomputes the IME action from the switch and passes the focus state
        // to setLocationClickListener, which opens the map picker.
        txtEventPlace.onFocusChangeListener = View.OnFocusChangeListener { view, b ->
            if (swPrice.isChecked) {
                txtEventPlace.imeOptions = EditorInfo.IME_ACTION_NEXT
            } else {
                txtEventPlace.imeOptions = EditorInfo.IME_ACTION_DONE
            }
            Log.d("EventEditTextFocused", "IsFocused $b")
            setLocationClickListener(b)
        }

        // Returning false leaves every editor action to the default handling.
        txtEventPlace.setOnEditorActionListener { _, _, _ -> false }

        // When a price field loses focus, its parsed value is stored (0.0 when empty or invalid)
        // and persisted with presenter.saveEvent. The safe calls make this a no-op while no event
        // is loaded.
        txtEventPriceFrom.onFocusChangeListener = View.OnFocusChangeListener { view, b ->
            if (!b) {
                addEventPresenter.event?._minPrice = txtEventPriceFrom.text.toString().replace("$", "").replace(",", "").toDoubleOrNull() ?: 0.0
                addEventPresenter.saveEvent()
            }
        }
        txtEventPriceTo.onFocusChangeListener = View.OnFocusChangeListener { view, b ->
            if (!b) {
                addEventPresenter.event?._maxPrice = txtEventPriceTo.text.toString().replace("$", "").replace(",", "").toDoubleOrNull() ?: 0.0
                addEventPresenter.saveEvent()
            }
        }
        // The name and the description are stored only when non-empty, so clearing either field
        // does not blank the stored value through this path.
        txtEventName.onFocusChangeListener = View.OnFocusChangeListener { _, b ->
            if (!b) {
                if (txtEventName.text.toString().length > 0) {
                    addEventPresenter.event?._title = txtEventName.text.toString()
                    addEventPresenter.saveEvent()
                }
            }
        }
        txtEventDescription.onFocusChangeListener = View.OnFocusChangeListener { _, b ->
            if (!b) {
                if (txtEventDescription.text.toString().length > 0) {
                    addEventPresenter.event?._details = txtEventDescription.text.toString()
                    addEventPresenter.saveEvent()
                }
            }
        }

    }

    /**
     * Called when the user leaves the screen, for example with Home, and saves the form the same
     * way as the back path.
     */
    override fun onUserLeaveHint() {
        saveEventOnBack()
        super.onUserLeaveHint()
    }

    /**
     * Wires click handling and list setup; it runs in onCreate before the event is requested.
     */
    private fun init(eventId: Int) {

        // Resetting the index makes the coming result count as a new person rather than an edit.
        imgAddPerson.setOnClickListener {
            selectedIndex = -1
            goToAddPerson(eventId)
        }

        initDialogs()

        // On API 21 and later, focusing the date and hour fields does not raise the soft keyboard;
        // below that, clicks on them hide it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            txtEventDate.showSoftInputOnFocus = false
            txtEventHour.showSoftInputOnFocus = false
        } else {
            txtEventDate.setOnClickListener { this.hideKeyboard() }
            txtEventHour.setOnClickListener { this.hideKeyboard() }
        }

        initToolbar()

        rvPersons.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // Turns off the list's own nested scrolling, so it does not dispatch nested scroll events
        // to a scrolling parent.
        rvPersons.isNestedScrollingEnabled = false
        // Saving means starting the draw: exchange validates first and then asks for confirmation.
        btnSave.setOnClickListener {
            Log.d("CreateEvent", "saving")
            exchange()
        }

        // The watcher detaches itself before setText, because setText would call afterTextChanged
        // again and recurse. Every "$" is stripped and a single one is prefixed, so "12" becomes
        // "$12" and "$1$2" becomes "$12"; commas are kept. The cursor is then moved to the end.
        txtEventPriceFrom.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                txtEventPriceFrom.removeTextChangedListener(this)

                txtEventPriceFrom.setText("$" + s.toString().replace("$", ""))
                txtEventPriceFrom.setSelection(txtEventPriceFrom.length());

                txtEventPriceFrom.addTextChangedListener(this)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // Same "$"-prefix handling as the minimum price field, applied to the maximum.
        txtEventPriceTo.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                txtEventPriceTo.removeTextChangedListener(this)

                txtEventPriceTo.setText("$" + s.toString().replace("$", ""))
                txtEventPriceTo.setSelection(txtEventPriceTo.length());

                txtEventPriceTo.addTextChangedListener(this)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    /**
     * validate returns true when there is an error. At least three persons are required, so a list
     * of two shows the toast and stops. _exchange true means a draw already exists, so the
     * confirmation is the reshuffle one; otherwise it is the first-time one.
     */
    private fun exchange() {
        if (validate()) {
            return
        }

        if (addEventPresenter.event!!._persons == null || addEventPresenter.event!!._persons!!.size < 3) {
            Toast.makeText(this, R.string.three_persons, Toast.LENGTH_LONG).show()
            return
        }
        if (addEventPresenter.event!!._exchange) {
            prepareToSendMail(ActionDialog.reshuffle)
        } else {
            prepareToSendMail(ActionDialog.firstTimeExchange)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    /**
     * The title is blank, and the up arrow arrives as android.R.id.home in onOptionsItemSelected,
     * which routes it through onBackPressed.
     */
    private fun initToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar!!.title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Returns true when any check fails. The name is checked first and focused on error. Checks
     * stop at the first empty date, hour or place field, so only that field is focused and marked.
     */
    private fun validate(): Boolean {

        var error = txtEventName.validateEmpty(getString(R.string.err_event_required))

        if (error)
            txtEventName.requestFocus()

        if (swPrice.isChecked) {
            // validateEmpty runs before the || on each line, so both price fields show their own
            // message even when an earlier check already failed.
            val errorMin = txtEventPriceFrom.validateEmpty(txtEventPriceFrom.text.toString().replace("$", "").replace(",", ""), getString(R.string.err_min_price_required)) || error
            error = txtEventPriceTo.validateEmpty(txtEventPriceTo.text.toString().replace("$", "").replace(",", ""), getString(R.string.err_max_price_required)) || errorMin
            // Text that cannot be parsed counts as 0.0 here. For example, min "$50" and max "$20"
            // give 20 < 50, so the maximum field gets the error.
            if (!error) {
                var min = 0.0
                var max = 0.0
                try {
                    min = txtEventPriceFrom.text.toString().replace("$", "").replace(",", "").toDouble()
                } catch (e: Exception) {
                    // Do nothing
                }
                try {
                    max = txtEventPriceTo.text.toString().replace("$", "").replace(",", "").toDouble()
                } catch (e: Exception) {
                    // Do nothing
                }
                if (max < min) {
                    txtEventPriceTo.error = getString(R.string.err_max_minus)
                    error = true
                }
            }
        }

        // The date, hour and place are checked only when everything above passed.
        if (!error) {
            if (txtEventDate.text.isNullOrEmpty()) {
                txtEventDate.requestFocus()
                error = txtEventDate.validateEmpty(getString(R.string.date_event_required))
                return true
            }

            if (txtEventHour.text.isNullOrEmpty()) {
                txtEventHour.requestFocus()
                error = txtEventHour.validateEmpty(getString(R.string.time_event_required))
                return true
            }

            if (txtEventPlace.text.isNullOrEmpty()) {
                txtEventPlace.requestFocus()
                error = txtEventPlace.validateEmpty(getString(R.string.place_name_required))
                return true
            }
        }

        return error
    }

    /**
     * Copies every form field into the presenter's event without persisting it. Unlike the focus
     * listeners, a price that cannot be parsed becomes -1.0 here. A date that does not parse as
     * dd/MM/yyyy leaves the previous _when.
     */
    private fun saveEvent() {
        addEventPresenter.event!!._title = txtEventName.text.toString()
        addEventPresenter.event!!._details = txtEventDescription.text.toString()
        if (swPrice.isChecked) {
            addEventPresenter.event!!._minPrice = txtEventPriceFrom.text.toString().replace("$", "").replace(",", "").toDoubleOrNull() ?: -1.0
            addEventPresenter.event!!._maxPrice = txtEventPriceTo.text.toString().replace("$", "").replace(",", "").toDoubleOrNull() ?: -1.0
        } else {
            addEventPresenter.event!!._minPrice = -1.0
            addEventPresenter.event!!._maxPrice = -1.0
        }
        try {
            addEventPresenter.event!!._when = SimpleDateFormat("dd/MM/yyyy", Locale.US).parse(txtEventDate.text.toString())!!
        } catch (e: Exception) {

        }
        addEventPresenter.event!!._location = txtEventPlace.text.toString()
        // Expects the hour text in the HH:mm form written by the time picker; "18:05" gives hour
        // 18 and minute 5.
        addEventPresenter.event!!._hour = txtEventHour.text!!.toString().split(":")[0].toInt()
        addEventPresenter.event!!._minute = txtEventHour.text!!.toString().split(":")[1].toInt()
    }

    /**
     * Unlike saveEvent, this keeps the stored title and details when the fields are empty, leaves
     * the date, time and place as already stored, and persists with presenter.saveEvent.
     */
    private fun saveEventOnBack() {
        addEventPresenter.event!!._title = if (txtEventName.text.toString().length > 0) {
            txtEventName.text.toString()
        } else {
            addEventPresenter.event!!._title
        }
        addEventPresenter.event!!._details = if (txtEventDescription.text.toString().length > 0) {
            txtEventDescription.text.toString()
        } else {
            addEventPresenter.event!!._details
        }
        if (swPrice.isChecked) {
            addEventPresenter.event!!._minPrice = txtEventPriceFrom.text.toString().replace("$", "").replace(",", "").toDoubleOrNull() ?: -1.0
            addEventPresenter.event!!._maxPrice = txtEventPriceTo.text.toString().replace("$", "").replace(",", "").toDoubleOrNull() ?: -1.0
        } else {
            addEventPresenter.event!!._minPrice = -1.0
            addEventPresenter.event!!._maxPrice = -1.0
        }
        addEventPresenter.saveEvent()
    }

    override fun onEventAddedFailure() {

    }

    /**
     * finishAffinity closes this screen and the activities below it in the task, so back from the
     * events list does not return to the form.
     */
    override fun onEventAddedSuccess() {
        startActivity(Intent(this, EventsActivity::class.java))
        finishAffinity()
    }

    /**
     * In edit mode this fills the form from the loaded event. onEventLoad calls it inside a try,
     * so a failure here still lets initListeners run. An hour of -1 means no time is set, and a
     * minimum price other than -1.0 turns the price switch on.
     */
    private fun initEditMode() {
        if (editMode) {
            locationLat = LatLng(addEventPresenter.event!!._latitude, addEventPresenter.event!!._longitude)
            //Edit current event
            txtEventName.setText(addEventPresenter.event!!._title)
            txtEventDescription.setText(addEventPresenter.event!!._details)
            txtEventPlace.setText(addEventPresenter.event!!._location)

            persons = RealmList()
            if (addEventPresenter.event!!._when != null) {
                txtEventDate.setText(SimpleDateFormat("dd/MM/yyyy", Locale.US).format(addEventPresenter.event!!._when!!))
            }
            if (addEventPresenter.event!!._hour != -1) {
                txtEventHour.setText(addEventPresenter.event!!._hour.toZeroString() + ":" + addEventPresenter.event!!._minute.toZeroString())
            }

            swPrice.isChecked = addEventPresenter.event!!._minPrice != -1.0

            if (swPrice.isChecked) {
                lnlPrice.visibility = View.VISIBLE
                // The US currency format already adds "$", so 1250.0 is set as "$$1,250.00". The
                // price watcher then strips every "$" and adds one back, giving "$1,250.00", which
                // parses back to 1250.0 once "$" and "," are removed.
                txtEventPriceFrom.setText("$" + addEventPresenter.event!!._minPrice.getInLocalCurrency())
                txtEventPriceTo.setText("$" + addEventPresenter.event!!._maxPrice.getInLocalCurrency())
            }

            fillAdapter()
        }
        // After a draw, the add-person icon is hidden; INVISIBLE keeps its layout space.
        if (addEventPresenter.event!!._exchange) {
            imgAddPerson.visibility = View.INVISIBLE
        }

    }

    /**
     * Formats with the US currency format and at least two decimals. As a member extension, it is
     * usable only inside this class.
     */
    fun Double.getInLocalCurrency(): String {
        val format = NumberFormat.getCurrencyInstance(Locale.US)
        format.minimumFractionDigits = 2
        return format.format(this)
    }

    /**
     * Clicks on the date and hour fields open the matching picker.
     */
    private fun initDialogs() {

        txtEventDate.setOnClickListener {
            setDateClickListener(it, true)
        }
        txtEventHour.setOnClickListener {
            setTimeClickListener(it, true)
        }
    }

    var canDisplayDialog = true

    /**
     * On gaining focus while dialogs are allowed, this hides the keyboard, clears the place
     * field's focus 100 ms later and starts the map picker. onMapReturn is the method that takes a
     * chosen place name and coordinates.
     */
    private fun setLocationClickListener(hasFocus: Boolean) {

        if (hasFocus && canDisplayDialog) {
            this.hideKeyboard()
            Handler().postDelayed({
                txtEventPlace.clearFocus()
            }, 100)

            // The flag stays false while the map is open, so any focus meanwhile is cleared at once.
            canDisplayDialog = false
            LocationClickListener(this).run()

            return
        } else if (!canDisplayDialog) {
            txtEventPlace.clearFocus()
        }
    }

    /**
     * Opens AddPersonActivity prefilled with this person. The RealmString gifts are copied into an
     * ArrayList of plain strings so they can travel as a Serializable extra. Storing the index
     * makes the result replace this entry in onPersonAdded.
     */
    private fun onPersonSelected(person: Person, index: Int) {
        selectedIndex = index
        val gifts: MutableList<String>
        gifts = ArrayList()
        if (person._giftsR != null) {
            for (gift in person._giftsR!!) {
                gifts.add(gift.string)
            }
        }
        val intent = Intent(this, AddPersonActivity::class.java)
        intent.putExtra("_email", person._email)
        intent.putExtra("_name", person._name)
        intent.putExtra("_phone", person.phoneNumber)
        intent.putExtra("_gifts", gifts as java.io.Serializable)
        intent.putExtra("eventId", getIntent().getIntExtra("eventId", -1))
        intent.putExtra("selectedIndex", selectedIndex)
        startActivityForResult(intent, ADD_PERSON_CODE)
    }

    /**
     * Passes the e-mails of the persons currently listed as "emails"; the extra is left out when
     * the list is empty. The local persons shadows the field of the same name.
     */
    private fun goToAddPerson(eventId: Int) {
        val emails: MutableList<String> = ArrayList()
        var persons: List<Person>? = null
        val intent = Intent(this, AddPersonActivity::class.java)
        intent.putExtra("eventId", eventId)
        intent.putExtra("_email", "")
        intent.putExtra("selectedIndex", selectedIndex)
        if (rvPersons != null && rvPersons.adapter != null && rvPersons.adapter!!.itemCount > 0) {
            persons = (rvPersons.adapter as PersonAdapter).getItems()
        }
        if (persons != null && !persons.isEmpty()) {
            for (p in persons) {
                emails.add(p._email)
            }
        }
        if (!emails.isEmpty()) {
            intent.putExtra("emails", emails as java.io.Serializable)
        }
        startActivityForResult(intent, ADD_PERSON_CODE)
    }

    /**
     * Stores the picked place name and coordinates in the event and persists it immediately.
     */
    internal fun onMapReturn(locationName: String, location: LatLng) {
        txtEventPlace.setText(locationName)
        addEventPresenter.event!!._latitude = location.latitude
        addEventPresenter.event!!._longitude = location.longitude
        addEventPresenter.event?._location = locationName
        addEventPresenter.saveEvent()
    }

    /**
     * Merges an AddPersonActivity result into the event's person list, rebuilds the list view and
     * persists the event.
     */
    private fun onPersonAdded(person: Person) {

        if (addEventPresenter.event!!._persons == null) {
            addEventPresenter.event!!._persons = RealmList<Person>()
        }
        if (selectedIndex == -1) {
            if (addEventPresenter.event!!._persons == null ||
                    addEventPresenter.event!!._persons!!.isEmpty()) {
                person._id = 0
            } else {
                // A new person gets one more than the highest existing id, so ids 0, 1 and 4 give
                // 5, and an empty list gives 0; gaps are not reused.
                person._id = addEventPresenter.event!!._persons!!.maxByOrNull { it._id }!!._id + 1
            }
            addEventPresenter.event!!._persons!!.add(person)
        } else {
            // An edit copies the name, e-mail, gifts and phone onto the existing entry, so its _id
            // is unchanged, and then saves the persons.
            addEventPresenter.event!!._persons!![selectedIndex]._name = person._name
            addEventPresenter.event!!._persons!![selectedIndex]._email = person._email
            addEventPresenter.event!!._persons!![selectedIndex]._giftsR = person._giftsR
            addEventPresenter.event!!._persons!![selectedIndex].phoneNumber = person.phoneNumber
            addEventPresenter.savePersons()
        }
        selectedIndex = -1
        fillAdapter()
        personsModified = true
        addEventPresenter.saveEvent()
    }

    /**
     * Builds a new adapter over the event's person list on every call; _persons must be non-null.
     * A tap edits the person, and the second callback opens the options popup for delete, resend,
     * SMS or edit.
     */
    private fun fillAdapter() {
        rvPersons.adapter = PersonAdapter(addEventPresenter.event!!._persons!!,
                { person: Person, index: Int ->
                    onPersonSelected(person, index)
                },
                { person: Person, view: View, index: Int ->
                    onPersonDeleteSelected(person, view, addEventPresenter.event!!, index)
                })
    }

    /**
     * The picker opens 150 ms after the keyboard is hidden. The view is cast to EditText, so only
     * EditTexts may be passed.
     */
    private fun setDateClickListener(view: View, hasFocus: Boolean) {
        if (hasFocus) {
            this.hideKeyboard()
            Handler().postDelayed({
                callDatePicker("dd/MM/yyyy", view as EditText)
            }, 150)
        }
    }

    /**
     * The menu is inflated only in edit mode; for a new event it stays empty, so
     * handleOptionToolbar finds none of its items. Any exception while hiding the log item is
     * caught and logged, and the method returns true in every case.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        this.menu = menu
        if (editMode) {
            menuInflater.inflate(R.menu.menu_events, menu)
        }
        handleOptionToolbar()

        try {
            handleDevLogEvent(menu!!, isNewEvent)
        } catch (e: Exception) {
            Log.e("Menu", "Error")
        }
        return true
    }

    /**
     * Does nothing until the event is loaded. The shuffle item's title follows _exchange but the
     * item is always hidden. The mail item is shown only when a draw exists and no person has
     * changed since. The save button's label follows _exchange as well.
     */
    override fun handleOptionToolbar() {
        if (addEventPresenter.event != null) {
            if (menu != null && menu?.findItem(R.id.action_shuffle) != null) {
                if (addEventPresenter.event!!._exchange) {
                    menu!!.findItem(R.id.action_shuffle).setTitle(R.string.title_mail_reshuffle)
                } else {
                    menu!!.findItem(R.id.action_shuffle).setTitle(R.string.title_make_exchange)
                }
                menu?.findItem(R.id.action_shuffle)?.setVisible(false)
            }
            if (menu != null && menu?.findItem(R.id.action_mail) != null) {
                menu?.findItem(R.id.action_mail)?.setVisible(addEventPresenter.event!!._exchange && !personsModified)
            }
            if (addEventPresenter.event!!._exchange) {
                btnSave.setText(R.string.title_mail_reshuffle)
            } else {
                btnSave.setText(R.string.title_make_exchange)
            }
        }
    }

    private fun handleDevLogEvent(menu: Menu, isNew: Boolean) {
        try {
            menu.findItem(R.id.action_event_log).isVisible = false
        } catch (e: Exception) {
            menu.findItem(R.id.action_event_log).isVisible = false
        }
    }

    /**
     * Home goes through onBackPressed, so the form is saved. The shuffle item repeats the checks
     * of exchange(). The mail item needs three persons but skips validate. Every branch ends in
     * the super call.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.action_shuffle -> {
                if (validate()) {
                    return super.onOptionsItemSelected(item)
                }

                if (addEventPresenter.event!!._persons == null || addEventPresenter.event!!._persons!!.size < 3) {
                    Toast.makeText(this, R.string.three_persons, Toast.LENGTH_LONG).show()
                    return super.onOptionsItemSelected(item)
                }

                if (addEventPresenter.event!!._exchange) {
                    prepareToSendMail(ActionDialog.reshuffle)
                } else {
                    prepareToSendMail(ActionDialog.firstTimeExchange)
                }

            }
            R.id.action_mail -> {
                if (addEventPresenter.event!!._persons == null || addEventPresenter.event!!._persons!!.size < 3) {
                    Toast.makeText(this, R.string.three_persons, Toast.LENGTH_LONG).show()
                } else {
                    prepareToSendMail(ActionDialog.resend)
                }
            }
            R.id.action_event_log -> {
                if (addEventPresenter.event != null) {
                    sendEventLog()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns true as soon as any field has text or any person is listed. The price counts only
     * when the switch is on and both price fields are filled.
     */
    private fun creatingEvent(): Boolean {
        var create = false

        if (!txtEventName.text.isNullOrEmpty()) {
            create = true

        }

        if (!txtEventDescription.text.isNullOrEmpty()) {
            create = true

        }

        if (!txtEventDate.text.isNullOrEmpty()) {
            create = true

        }

        if (!txtEventHour.text.isNullOrEmpty()) {
            create = true

        }

        if (!txtEventPlace.text.isNullOrEmpty()) {
            create = true

        }

        if (swPrice.isChecked && !txtEventPriceFrom.text.isNullOrEmpty() && !txtEventPriceTo.text.isNullOrEmpty()) {
            create = true
        }

        if (rvPersons.adapter != null && rvPersons.adapter!!.itemCount > 0) {
            create = true
        }

        return create
    }

    /**
     * Always true outside edit mode. Otherwise it compares the stored event with the form field by
     * field and stops at the first mismatch: title, coordinates against locationLat, place,
     * details, formatted date, time, then person count and pairwise same.
     */
    private fun isTheSame(): Boolean {
        if (!editMode) {
            return true
        }

        var theSame = addEventPresenter.event!!._title == txtEventName.text.toString()

        if (theSame) {
            theSame = addEventPresenter.event!!._latitude == locationLat.latitude && addEventPresenter.event!!._longitude == locationLat.longitude
        }

        if (theSame) {
            theSame = addEventPresenter.event!!._location == txtEventPlace.text.toString()
        }

        if (theSame) {
            theSame = addEventPresenter.event!!._details == txtEventDescription.text.toString()
            if (theSame) {
                theSame = SimpleDateFormat("dd/MM/yyyy", Locale.US).format(addEventPresenter.event!!._when) == txtEventDate.text.toString()
            }
            if (theSame) {
                theSame = (addEventPresenter.event!!._hour.toZeroString() + ":" + addEventPresenter.event!!._minute.toZeroString()) == txtEventHour.text.toString()
            }
            if (theSame) {
                theSame = addEventPresenter.event!!._persons!!.size == persons.size

                var person: Person
                var i = 0
                while (i < persons.size && theSame) {
                    person = persons[i]
                    theSame = person.same(addEventPresenter.event!!._persons!![i])
                    i++
                }
            }

            // The price checks run even after an earlier mismatch, but they can only return false.
            // A switch state that disagrees with the stored -1.0 value is a change.
            if (addEventPresenter.event!!._minPrice == -1.0 && swPrice.isChecked) {
                return false
            }

            if (addEventPresenter.event!!._minPrice != -1.0 && !swPrice.isChecked) {
                return false
            }

            // A stored -1.0 becomes null, which also matches an empty form field that parses to
            // null. A stored 20.0 matches "$20.00", since that parses to 20.0.
            val originalMin = if (addEventPresenter.event!!._minPrice != -1.0) addEventPresenter.event!!._minPrice else null
            val originalMax = if (addEventPresenter.event!!._maxPrice != -1.0) addEventPresenter.event!!._maxPrice else null
            val currentMin = txtEventPriceFrom.text.toString().replace("$", "").replace(",", "").toDoubleOrNull()
            val currentMax = txtEventPriceTo.text.toString().replace("$", "").replace(",", "").toDoubleOrNull()

            if (originalMin != currentMin || originalMax != currentMax) {
                return false
            }
        }

        return theSame
    }

    /**
     * The SMS option is enabled only when the person has a phone number, with null treated as
     * empty. The four lambdas are, in order, delete then refresh the toolbar, show loading and
     * resend this person's info, send an SMS, and edit.
     */
    private fun onPersonDeleteSelected(person: Person, view: View, event: Event, index: Int) {
        val to_mail = person.phoneNumber ?: ""
        person._to_mail.isNotEmpty()
        PopUpWidget(this)
                .showDialogOption(view,
                        ActionDialog.personDelete,
                        to_mail.isNotEmpty(),
                        this,
                        {
                            deletePerson(person)
                            handleOptionToolbar()
                        },
                        {
                            loading()
                            addEventPresenter.resendInfo(person)
                        },
                        {
                            sendSMS(person)
                        },
                        {
                            onPersonSelected(person, index)
                        },
                        event._exchange,
                        person
                )
    }

    /**
     * Opens the messaging app on an smsto: URI for the person's number, with the presenter's
     * message prefilled as "sms_body". Analytics logging runs afterwards inside a try, so its
     * failure does not affect the SMS.
     */
    private fun sendSMS(person: Person) {
        val smsBody = addEventPresenter.getMessage(person)

        val uri = Uri.parse("smsto:${person.phoneNumber}")
        val intent = Intent(android.content.Intent.ACTION_SENDTO, uri)
        intent.putExtra("sms_body", smsBody)
        startActivity(intent)

        try {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "SMS")
            val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
        } catch (e: Exception) {

        }
    }

    private fun deletePerson(person: Person) {
        addEventPresenter.deletePerson(person)
    }

    /**
     * View callback after a deletion: it marks persons as changed and rebuilds the list from the
     * event.
     */
    override fun onPersonDeleted() {
        personsModified = true
        fillAdapter()
    }

    /**
     * Stores a JSON copy of the loaded event under "CurrentEvent", which getCurrentEvent reads
     * back. It then fills the form and wires the listeners; initListeners must come after the
     * event exists.
     */
    override fun onEventLoad(isNewEvent: Boolean) {
        this.isNewEvent = isNewEvent
        Global.setStringKey(this, "CurrentEvent", Gson().toJson(addEventPresenter.event))

        try {
            initEditMode()
        } catch (e: Exception) {

        }
        initListeners()
    }

    /**
     * The anonymous TypeToken subclass carries the Event type into Gson for deserialising the
     * stored snapshot.
     */
    private fun getCurrentEvent(): Event {
        val listType = object : TypeToken<Event>() {

        }.type
        return Gson().fromJson(Global.getStringKey(this, "CurrentEvent"), listType)
    }

    /**
     * Locks the screen and shows loading, then asks the presenter for contacts after 2000 ms. The
     * catch covers only the posting of that task; the contact callbacks below undo the lock and
     * loading.
     */
    override fun permissionAccepted() {
        this.lockScreen()

        loading()
        try {
            Handler().postDelayed({
                if (selectedIndex == -1) {
                    addEventPresenter.getContactList()
                } else {
                    addEventPresenter.getContactList()
                }
            }, 2000)
        } catch (e: Exception) {
            this.unlockScreen()
            dismissLoading()
        }
    }

    override fun permissionDenied() {

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The location request (69) is answered through onResume, not by the contacts path.
        if (requestCode == 69) return
        // Any denied permission counts as a denial; an empty result array (an interrupted request)
        // counts as denied.
        var allGranted = grantResults.isNotEmpty()
        for (i in 0 until grantResults.size) {
            val denied = grantResults[i] != PackageManager.PERMISSION_GRANTED
            if (denied) {
                allGranted = false
                break
            }
        }

        if (allGranted) {
            permissionAccepted()
        } else {
            permissionDenied()
        }
    }

    /**
     * Each contact outcome releases the screen lock and the loading indicator set by
     * permissionAccepted.
     */
    override fun onContactsFound(contacts: List<PhoneContact>) {
        this.unlockScreen()
        dismissLoading()
    }

    override fun onContactsNotFound() {
        this.unlockScreen()
        dismissLoading()
    }

    /**
     * A blank error message is logged as unknown.
     */
    override fun onContactsError(error: String) {
        this.unlockScreen()
        dismissLoading()
        if (error.isNotEmpty()) {
            Log.e("Contacts", error)
        } else {
            Log.e("Error", "unknown")
        }
    }

    /**
     * Handles only RESULT_OK results for ADD_PERSON_CODE. The person is built with id 0, and
     * onPersonAdded assigns the real id to new persons. The name and e-mail extras are required by
     * the !! operators. The gift strings become RealmStrings.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ADD_PERSON_CODE) {
                val person: Person
                val name = data?.getStringExtra("name")
                val email = data?.getStringExtra("email")
                val phone = data?.getStringExtra("phone")
                val gifts = RealmList<RealmString>()
                val giftsEdit = data?.getStringArrayListExtra("gifts")
                if (giftsEdit != null) {
                    for (gift in giftsEdit) {
                        gifts.add(RealmString(gift))
                    }
                }
                person = Person(_id = 0, _name = name!!, _email = email!!, _giftsR = gifts, phoneNumber = phone)

                // The "toSend" value is copied only when it is present and non-empty.
                if (data!!.getStringExtra("toSend")?.isNotEmpty() == true) {
                    person._to_mail = data.getStringExtra("toSend")!!
                }

                onPersonAdded(person)

                // After the merge, an SMS request takes precedence. Otherwise, a makeExchange
                // request refreshes the persons snapshot and mails the current draw.
                if (data.getBooleanExtra("toSendSms", false)) {
                    sendSMS(person)
                } else if (data.getBooleanExtra("makeExchange", false)) {
                    this.persons = addEventPresenter.event?._persons!!

                    sendMail()
                }
            }
        }
    }

    /**
     * Assigned in onCreate before any path that shows it.
     */
    private lateinit var mInterstitialAd: InterstitialAd
    /**
     * One request code serves both adding and editing; selectedIndex tells the two apart.
     */
    val ADD_PERSON_CODE = 101

    /**
     * The continue action goes to the events list for a newly created event, or finishes with
     * RESULT_OK in edit mode; only in those two cases is the dialog dismissed.
     */
    override fun onSentMail() {
        dismissLoading()
        showInfoDialog(ActionDialog.sent,
                NoDialogAction(),
                {
                    if (eventCreated) {
                        it.dismiss()
                        onEventAddedSuccess()
                    } else if (editMode) {
                        it.dismiss()
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                })
    }

    /**
     * The error text depends on whether the failure is a NoInternetException.
     */
    override fun onSentMailError(ex: Throwable) {
        dismissLoading()
        if (ex is NoInternetException) {
            showInfoDialog(ActionDialog.error, getString(R.string.err_internet),
                    DismissDialogAction(),
                    DismissDialogAction())
        } else {
            showInfoDialog(ActionDialog.error, getString(R.string.error_unknown),
                    DismissDialogAction(),
                    DismissDialogAction())
        }
    }

    /**
     * The continue action writes the form into the event and calls presenter.save. It then calls
     * the superclass back handling directly, which skips this class's onBackPressed and its
     * saveEventOnBack.
     */
    override fun onResentMail() {
        dismissLoading()
        showInfoDialog(ActionDialog.resent,
                NoDialogAction(),
                {
                    saveEvent()
                    addEventPresenter.save()
                    super.onBackPressed()
                })
    }

    override fun onResentToOneSuccess() {
        dismissLoading()
        showInfoDialog(ActionDialog.resentToOne,
                NoDialogAction(),
                NoDialogAction())
    }


    /**
     * Same error text choice as onSentMailError, for a resend to a single person.
     */
    override fun onResentToOneFailed(ex: Throwable) {
        dismissLoading()
        if (ex is NoInternetException) {
            showInfoDialog(ActionDialog.error, getString(R.string.err_internet),
                    DismissDialogAction(),
                    DismissDialogAction())
        } else {
            showInfoDialog(ActionDialog.error, getString(R.string.error_unknown),
                    DismissDialogAction(),
                    DismissDialogAction())
        }
    }

    /**
     * Loading stays on until onEventLogSent or onEventLogFailure dismisses it.
     */
    private fun sendEventLog() {
        loading()
        addEventPresenter.sendEventLog()
    }

    override fun onEventLogSent() {
        dismissLoading()
        showInfoDialog(ActionDialog.eventLog,
                "Event Log Sent",
                DismissDialogAction(),
                DismissDialogAction())
    }

    override fun onEventLogFailure(e: Throwable) {
        dismissLoading()
        showInfoDialog(ActionDialog.error,
                NoDialogAction(),
                NoDialogAction())
    }

    /**
     * Remembers the chosen type so the ad listener's onAdOpened can call send with it; -1 until
     * prepareToSendMail runs.
     */
    var typeSelected = -1

    /**
     * Shows the confirmation for the given type. On confirm, a loaded interstitial is shown, and
     * send then runs from onAdOpened; otherwise, or if showing throws, send runs directly.
     */
    private fun prepareToSendMail(type: Int) {
        typeSelected = type
        this.showInfoDialog(type,
                {
                    try {
                        if (mInterstitialAd.isLoaded) {
                            mInterstitialAd.show()
                        } else {
                            send(type)
                        }
                    } catch (e: Exception) {
                        Log.e("Interstitial", "Interstitial", e)
                        send(type)
                    }
                    it.dismiss()
                },
                NoDialogAction()
        )
    }

    /**
     * Also called from the interstitial's onAdOpened with typeSelected.
     */
    fun send(type: Int) {
        saveEvent()
        // Outside edit mode the save above stores the new event, so the sent dialog's continue
        // leads to the events list.
        if (!editMode) eventCreated = true
        // A first draw and a redraw run a new draw, so the previous exchange is reset
        if (type == ActionDialog.firstTimeExchange || type == ActionDialog.reshuffle) {
            addEventPresenter.event!!._exchange = false
        }
        // Send and resend only mail the current draw; every other type runs a new draw and
        // then sends.
        if (type == ActionDialog.send || type == ActionDialog.resend) {
            sendMail()
        } else {
            exchangeAndSend()
        }
    }

    /**
     * Same delayed opening as setDateClickListener, for the HH:mm time picker.
     */
    private fun setTimeClickListener(view: View, hasFocus: Boolean) {
        if (hasFocus) {
            this.hideKeyboard()
            Handler().postDelayed({
                callTimePicker("HH:mm", view as EditText)
            }, 150)
        }
    }

    /**
     * The picker's month is 0-based, like Calendar's, so it is passed straight through. The time
     * of day stays at the current time. The date is stored and persisted, written as dd/MM/yyyy,
     * and any validation error on the field is cleared.
     */
    private fun buildDateListener(editText: EditText): android.app.DatePickerDialog.OnDateSetListener {
        return android.app.DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            val calendar = Calendar.getInstance()
            calendar.set(year, month, dayOfMonth)
            addEventPresenter.event?._when = calendar.time
            addEventPresenter.saveEvent()
            editText.setText(SimpleDateFormat("dd/MM/yyyy", Locale.US).format(calendar.time))
            editText.error = null
        }
    }

    /**
     * The hour and minute are stored separately in the event. The text is formatted as HH:mm, so
     * hour 9 and minute 5 show as "09:05", the form that saveEvent splits on ":".
     */
    private fun buildTimeListener(editText: EditText): android.app.TimePickerDialog.OnTimeSetListener {
        return android.app.TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
            calendar.set(Calendar.MINUTE, minute)
            addEventPresenter.event?._hour = hourOfDay
            addEventPresenter.event?._minute = minute
            addEventPresenter.saveEvent()
            editText.setText(SimpleDateFormat("HH:mm", Locale.US).format(calendar.time))
            editText.error = null
        }
    }

    /**
     * The picker starts at the field's date when it parses, otherwise at today; parse failures are
     * logged.
     */
    private fun callDatePicker(format: String, editText: EditText) {
        val calendar = Calendar.getInstance()

        if (editText.text.toString().isNotEmpty()) {
            try {
                calendar.time = SimpleDateFormat(format, Locale.US).parse(editText.text.toString())
            } catch (e: Exception) {
                DorterenLogger.logError(e)
            }

        }

        datePickerDialog = DatePickerDialog(this,
                R.style.DatePicker,
                buildDateListener(editText),
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH))

        // The minimum date is set one second before now, so today stays selectable and earlier
        // days do not. Exceptions from show are swallowed.
        val min = Calendar.getInstance()
        min.add(Calendar.SECOND, -1)
        datePickerDialog.datePicker.minDate = min.time.time
        this.hideKeyboard()
        editText.clearFocus()
        try {
            datePickerDialog.show()
        } catch (ex: Exception) {

        }
    }

    /**
     * The time picker starts at the field's time when it parses, otherwise at the current time,
     * and uses 24-hour mode. The DatePicker style is applied only on API 21 and later.
     */
    private fun callTimePicker(format: String, editText: EditText) {
        val calendar = Calendar.getInstance()

        if (editText.text.toString().isNotEmpty()) {
            try {
                calendar.time = SimpleDateFormat(format, Locale.US).parse(editText.text.toString())
            } catch (e: Exception) {
                DorterenLogger.logError(e)
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            timePickerDialog = TimePickerDialog(this, R.style.DatePicker,
                    buildTimeListener(editText),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    true)
        } else {
            timePickerDialog = TimePickerDialog(this,
                    buildTimeListener(editText),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    true)
        }
        this.hideKeyboard()
        editText.clearFocus()
        timePickerDialog.show()
    }

    /**
     * The loading shown here is dismissed by the mail result callbacks such as onSentMail and
     * onSentMailError.
     */
    private fun sendMail() {
        loading()
        addEventPresenter.sendMail(1)
    }

    /**
     * Runs a new draw and then sends the mail.
     */
    private fun exchangeAndSend() {
        loading()
        addEventPresenter.makeExchangeAndSendMail()
    }

    /**
     * Loads the banner ad; onCreate swallows any exception from this.
     */
    private fun setUpAdMob() {
        val adRequest = AdRequest.Builder().build()

        adView.loadAd(adRequest)
    }

    /**
     * Intent extra keys for the reveal centre; both must be present for onCreate to play the
     * circular reveal.
     */
    companion object {
        const val EXTRA_CIRCULAR_REVEAL_X = "EXTRA_CIRCULAR_REVEAL_X"
        const val EXTRA_CIRCULAR_REVEAL_Y = "EXTRA_CIRCULAR_REVEAL_Y"
    }
}
