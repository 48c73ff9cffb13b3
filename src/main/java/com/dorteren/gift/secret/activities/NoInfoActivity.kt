/*
 * Lets the user create a first event from the floating button: the title typed into
 * CreateEventDialog becomes a new Event stored through DataHandler, and AddEventActivity then
 * opens in edit mode for it. When a launched activity returns RESULT_OK, this screen closes itself
 * and starts EventsActivity instead. The presenter comes from a MainModule subcomponent and
 * receives this activity as both context and view before any click can happen, while attachEvents
 * ignores its list.
 */
package com.dorteren.gift.secret.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.app.ActivityOptionsCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.dorteren.gift.secret.R
import com.dorteren.gift.secret.common.getApp
import com.dorteren.gift.secret.components.MainComponent
import com.dorteren.gift.secret.database.DataHandler
import com.dorteren.gift.secret.dialogs.CreateEventDialog
import com.dorteren.gift.secret.entities.Event
import com.dorteren.gift.secret.entities.Person
import com.dorteren.gift.secret.modules.MainModule
import com.dorteren.gift.secret.presenters.MainPresenter
import com.dorteren.gift.secret.views.MainView
import javax.inject.Inject

class NoInfoActivity : BaseActivity(), MainView{

    @Inject
    lateinit var mainPresenter : MainPresenter

    /**
     * Built lazily on first access, which is the inject call at the start of onCreate.
     */
    private val component: MainComponent by lazy {
        getApp().component.plus(MainModule())
    }

    private fun getLayout(): Int {
        return R.layout.activity_no_info
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs ahead of super.onCreate, so mainPresenter is set before it is read a few lines
        // below.
        component.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(getLayout())

        mainPresenter.kContext = this
        mainPresenter.kView = this

        val fabCreate: FloatingActionButton = findViewById(R.id.fabCreate)

        fabCreate.setOnClickListener {
            openAddEventDialog()
        }
    }


    fun openAddEventDialog()
    {
        val dialog = CreateEventDialog {
            title ->
            val event = Event()
            event._title = title
            // The value returned by addEvent becomes the event's id, and goToEvent sends that id
            // as "eventId".
            event._id = DataHandler.addEvent(event)
            goToEvent(event)
        }
        dialog.show(supportFragmentManager, "addEvent")
    }

    private fun goToEvent(event: Event) {
        val i = Intent(this, AddEventActivity::class.java)
        i.putExtra("eventId", event._id)
        i.putExtra("editMode", true)
        // The answer arrives in onActivityResult, which checks only resultCode and not this
        // request code.
        startActivityForResult(i, 69)
    }

    private fun goToAddEvent() {
        val button: FloatingActionButton = findViewById(R.id.fabCreate)
        presentActivity(button)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK) {
            // Finishing this screen first means pressing back from EventsActivity does not return
            // here.
            finish()
            startActivity(Intent(this@NoInfoActivity, EventsActivity::class.java))
        }
    }

    fun presentActivity(view: View) {
        val transitionActivityOptions =
            ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, "transition")
        // The centre of the view within its parent, for example x 100 with width 56 gives revealX
        // 128.
        val revealX = view.x.toInt() + view.width / 2
        val revealY = view.y.toInt() + view.height / 2

        val intent = Intent(this, AddEventActivity::class.java)
        intent.putExtra(AddEventActivity.EXTRA_CIRCULAR_REVEAL_X, revealX)
        intent.putExtra(AddEventActivity.EXTRA_CIRCULAR_REVEAL_Y, revealY)

        startActivityForResult(intent, 69, transitionActivityOptions.toBundle())
    }

    override fun attachEvents(list: List<Person>) {
    }

}
