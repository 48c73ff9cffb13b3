/*
 * Lists the saved events in a vertical RecyclerView, lets the user create, open and delete them,
 * and loads a banner ad. The list comes from DataHandler.getAllEvents each time fillAdapter builds
 * a fresh adapter. That happens after an add, after a delete, and when the event editor returns
 * RESULT_OK. Each resume can also show a one-time prompt to rate the app, and the "already shown"
 * flag is kept in a different store depending on the OS version. Deleting the last event through a
 * row's own delete option closes this screen and opens NoInfoActivity.
 */
package com.dorteren.gift.secret.activities

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.dorteren.gift.secret.PopUpWidget
import com.dorteren.gift.secret.R
import com.dorteren.gift.secret.adapters.EventAdapter
import com.dorteren.gift.secret.common.SecretGiftActionMode
import com.dorteren.gift.secret.common.hideKeyboard
import com.dorteren.gift.secret.database.DataHandler
import com.dorteren.gift.secret.dialogs.ActionDialog
import com.dorteren.gift.secret.dialogs.CreateEventDialog
import com.dorteren.gift.secret.entities.Event
import com.elravex.common.Global
import com.elravex.common.DorterenHelper
import com.elravex.common.bindSharedPreference

class EventsActivity : BaseActivity() {

    /**
     * Assigned in onCreate. fillAdapter dereferences it with !!, so a call before onCreate fails
     * inside that method's catch and does nothing.
     */
    var recyclerEvent: RecyclerView? = null

    /**
     * Read and written through bindSharedPreference under the key hasRated, starting at false. It
     * is used only on API level N and above.
     */
    var hasRated by bindSharedPreference("hasRated", false)
    var deleteDialog: PopUpWidget? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_events)

        recyclerEvent = findViewById(R.id.recyclerEvents)
        recyclerEvent!!.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        // Created once and reused by showDeleteDialog for every row.
        deleteDialog = PopUpWidget(this)

        fillAdapter()

        hideKeyboard()

        //Set up event listeners
        val btnAdd = findViewById<FloatingActionButton>(R.id.btnAddEvent)
        btnAdd.setOnClickListener {
            openAddEventDialog()
        }

        findViewById<LinearLayout>(R.id.lnlInfoContainer).setOnClickListener {
            openAboutUsDialog()
        }
        //End listeners

        //setup google ad
        try {
            // An ad setup failure is swallowed, so the screen still opens.
            setUpAdMob()
        } catch (e: Exception) {
        }
    }

    fun openAddEventDialog() {
        // The callback receives the entered title. The id returned by addEvent is stored on the
        // event before goToEvent, so the editor gets the saved id through the "eventId" extra.
        CreateEventDialog {
            val event = Event()
            event._title = it
            event._id = DataHandler.addEvent(event)
            fillAdapter()
            goToEvent(event)
        }.show(supportFragmentManager, "addEvent")
    }

    override fun onResume() {
        super.onResume()
        // The flag is set right after the prompt is shown, whatever the user picks, so the prompt
        // appears at most once per store. OK opens the Play Store and Cancel does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!hasRated) {
                this.showInfoDialog(ActionDialog.store, actionOk = {
                    DorterenHelper.goToPlayStore(this, this)
                }, actionCancel = {})
                hasRated = true
            }
        } else {
            if (!Global.getBooleanKey(this, "hasRatedV23")) {
                this.showInfoDialog(ActionDialog.store, actionOk = {
                    DorterenHelper.goToPlayStore(this, this)
                }, actionCancel = {})
                Global.setBooleanKey(this, "hasRatedV23", true)
            }
        }
    }

    private fun openAboutUsDialog() {
        startActivity(Intent(this, AboutUsActivity::class.java))
    }

    private fun fillAdapter() {
        Log.d("Debugging", "Adapter Events")
        try {
            // Each call replaces the whole adapter. If the cast, the query or recyclerEvent fails,
            // the exception is swallowed and the previous adapter stays. The first callback
            // handles multi-select deletion, and the second handles a tap on a row view.
            recyclerEvent!!.adapter = EventAdapter(this, DataHandler.getAllEvents() as MutableList<Event>
                    , { actionMode, items -> deleteItems(items, actionMode) },
                    { event, view ->
                        eventAction(event, view)
                    })
        } catch (ex: Exception) {

        }
    }

    /**
     * Each deletion has its own try, so one failure does not stop the rest. Unlike
     * showDeleteDialog, this path stays on this screen even when no events remain.
     */
    private fun deleteItems(items: List<Event>, actionMode: SecretGiftActionMode) {
        this.showInfoDialog(ActionDialog.eventDelete,
                actionOk = {
                    for (p in items) {
                        try {
                            DataHandler.deleteEvent(p)
                        } catch (e: Exception) {
                            //Do nothing
                        }
                    }
                    actionMode.onDeleteAccepted()
                    it.dismiss()
                    fillAdapter()
                },
                actionCancel = {
                    //Do nothing
                }
        )
    }

    private fun showDeleteDialog(event: Event, view: View) {
        // Only the first callback does work: it deletes the event. The other three are empty, and
        // event._exchange is passed through as given.
        this.deleteDialog!!.showDialogOption(view, ActionDialog.eventDelete, false, this,
                {
                    DataHandler.deleteEvent(event)
                    // Reloads the events only to test for emptiness. If any remain the list is
                    // rebuilt; otherwise the user is moved to NoInfoActivity.
                    if(!DataHandler.getAllEvents().isEmpty())
                        fillAdapter()
                    else
                        goToNoEventsInfo()
                },
                {}, {}, {}, event._exchange)
    }

    private fun goToEvent(event: Event) {

        val viewEvent = Intent(this, AddEventActivity::class.java)
        viewEvent.putExtra("eventId", event._id)
        viewEvent.putExtra("editMode", true)
        // Request code 69 is the one onActivityResult checks before refreshing.
        startActivityForResult(viewEvent, 69)
    }

    private fun eventAction(event: Event, view: View) {
        // The adapter reports the clicked view. An ImageView is treated as the delete control, and
        // any other view opens the event.
        if (view is ImageView)
            showDeleteDialog(event, view)
        else
            goToEvent(event)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result other than RESULT_OK, such as back from the editor, leaves the current list as
        // it is.
        if (resultCode == Activity.RESULT_OK && requestCode == 69) {
            fillAdapter()
        }
    }

    private fun goToNoEventsInfo(){
        // Finishing this screen first means that pressing back from NoInfoActivity does not return
        // to an empty list.
        this.finish()
        startActivity(Intent(this, NoInfoActivity::class.java))
    }

    private fun setUpAdMob() {
        // Sends a default AdRequest to the AdView in the layout. onCreate catches any exception
        // from this call.
        val adRequest = AdRequest.Builder().build()
        findViewById<AdView>(R.id.adView).loadAd(adRequest)
    }
}
