/*
 * Lets the user pick one phone contact from a searchable list and hands it back to the caller. The
 * shared contacts list feeds a ContactSelectAdapter, and each change in the search field is passed
 * to the adapter's filter. The adapter's callbacks show or hide the no-results label and enable
 * the add button once a contact is chosen. Pressing the button returns the adapter's selected
 * PhoneContact under "phoneContact" with RESULT_OK and closes the screen, and the "_exchange"
 * intent flag is passed on to the adapter unchanged.
 */
package com.dorteren.gift.secret.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.dorteren.gift.secret.R
import com.dorteren.gift.secret.adapters.ContactSelectAdapter
import com.dorteren.gift.secret.common.contacts
import com.dorteren.gift.secret.common.showKeyboard
import com.dorteren.gift.secret.entities.PhoneContact

class SearchContactActivity : AppCompatActivity() {

    private lateinit var lblContacts: TextView
    private lateinit var rcvContacts: RecyclerView
    private lateinit var txtSearchPerson: EditText

    private lateinit var btnAddContact: Button

    override fun onCreate(savedInstanceState: Bundle?) {

        // Below API 26 the screen is locked to portrait, and the lock is set before super.onCreate
        // runs.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_contact)

        lblContacts = findViewById(R.id.lblContacts)
        rcvContacts = findViewById(R.id.rcvContacts)
        txtSearchPerson = findViewById(R.id.txtSearchPerson)
        btnAddContact = findViewById(R.id.btnAddContact)

        // The button starts disabled and gray, and only the adapter's selection callback enables
        // it; nothing in this file disables it again.
        changeBtnAddStatus(false)

        txtSearchPerson.showKeyboard()

        // "_exchange" is false when the caller does not supply it.
        fillAdapter(contacts, intent.getBooleanExtra("_exchange", false))

        txtSearchPerson.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A failed cast or filter error is swallowed, so typing then leaves the list
                // unchanged.
                try {
                    val adapter = rcvContacts.adapter as ContactSelectAdapter
                    adapter.filter.filter(s)
                } catch (e: Exception) {
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        btnAddContact.setOnClickListener {
            //Enviar contacto a partir del phoneContact seleccionado
            try {
                // If anything in this block throws, the exception is swallowed and the screen
                // stays open with no result set.
                var contactSelected =
                    (rcvContacts.adapter as ContactSelectAdapter).itemSelected
                // The selection flag is cleared on the object before it is placed in the result,
                // so the contact goes back unselected.
                contactSelected.isSelected = false

                val it = Intent()
                it.putExtra("phoneContact", contactSelected)

                setResult(Activity.RESULT_OK, it)
                finish()
            } catch (e: Exception) {
            }
        }


        initToolbar()
    }

    private fun changeBtnAddStatus(isEnable: Boolean){
        btnAddContact.isEnabled = isEnable

        if(!isEnable) btnAddContact.setBackgroundResource(R.drawable.drawable_button_gray_unselected)
        else btnAddContact.setBackgroundResource(R.drawable.drawable_button_blue_unclick)
    }



    /**
     * The first callback shows lblNoResults and the second hides it, while the last enables the
     * add button; the adapter decides when each one runs.
     */
    private fun fillAdapter(phoneContacts: List<PhoneContact>, _exchange: Boolean) {
        rcvContacts.adapter =
            ContactSelectAdapter(this, phoneContacts, {
                findViewById<TextView>(R.id.lblNoResults).visibility = View.VISIBLE
            }, {
                findViewById<TextView>(R.id.lblNoResults).visibility = View.GONE
            }, _exchange, {
                changeBtnAddStatus(true)
            })
    }

    private fun initToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // The !! calls depend on setSupportActionBar just above having installed the toolbar as
        // the action bar.
        supportActionBar!!.title = ""
        // add back arrow to toolbar
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // handle arrow click here
        if (item.itemId == android.R.id.home) {

            // With the default back handling the screen finishes without calling setResult, so the
            // caller receives RESULT_CANCELED.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
