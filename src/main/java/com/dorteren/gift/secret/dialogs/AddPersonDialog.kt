/*
 * A dialog that collects a person's name, email, phone number and up to three gift ideas for an
 * event. It starts blank, or prefilled from an existing person or from a phone contact. On each
 * start, init fills the fields from person when it is set and wires the close, submit and contacts
 * controls. Submitting runs validate, which checks the email format, requires a name, and rejects
 * an email or phone already used in currentEvent. Only then does it build a Person, hand it to
 * addPersonListener and dismiss.
 */
package com.dorteren.gift.secret.dialogs

import android.content.Context
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatEditText
import com.dorteren.gift.secret.R
import com.dorteren.gift.secret.activities.AddEventActivity
import com.dorteren.gift.secret.common.isValidMail
import com.dorteren.gift.secret.entities.Event
import com.dorteren.gift.secret.entities.Person
import com.dorteren.gift.secret.entities.PhoneContact
import com.dorteren.gift.secret.entities.RealmString
import io.realm.RealmList
import kotlinx.android.synthetic.main.dialog_add_person.*
import kotlin.UninitializedPropertyAccessException

class AddPersonDialog(context: Context, private val currentEvent: Event) : BaseDialog(context) {

    override fun getHeightRatio() = 0.92f
    override fun getWidthRatio() = 0.9f
    override fun getTabletHeightRatio(): Float = 0.5f
    override fun getTabletWidthRatio(): Float = 0.5f
    override fun getResourceView() = R.layout.dialog_add_person

    /**
     * When set before the dialog starts, this switches it to edit mode: fields are prefilled, the
     * button shows the edit label, and validation ignores clashes with this person's own unchanged
     * email or phone.
     */
    var person: Person? = null
    var isEditing = false

    /**
     * Must be assigned before the user submits; otherwise the submit handler swallows the access
     * error and the built person is discarded.
     */
    lateinit var addPersonListener: (Person) -> Unit

    override fun onStart() {
        super.onStart()
        // init runs on every onStart, so each showing refills the fields from person and rewires
        // the listeners.
        init()
    }

    private fun init() {
        person?.let { p ->
            txtPersonMail.setText(p._email)
            txtPersonName.setText(p._name)
            // Each gift slot has its own try, so a person with fewer gifts or a null list still
            // fills the slots that exist; two gifts fill the first and second fields and leave the
            // third empty.
            try {
                txtFirstGift.setText(p._giftsR!![0].string)
            } catch (ex: Exception) {
            }
            try {
                txtSecondGift.setText(p._giftsR!![1].string)
            } catch (ex: Exception) {
            }
            try {
                txtThirdGift.setText(p._giftsR!![2].string)
            } catch (ex: Exception) {
            }
            try {
                if (!p.phoneNumber.isNullOrEmpty()) {
                    txtPersonPhoneNumber.setText(p.phoneNumber)
                }
            } catch (ex: Exception) {
            }
            btnAddPerson.text = context.getString(R.string.edit)
        }
        imgClose.setOnClickListener {
            this.dismiss()
        }

        btnAddPerson.setOnClickListener {
            if (validate()) {
                // Empty gift fields are skipped, so the list keeps only filled entries in field
                // order; filling just the first and third gives a two-element list.
                val gifts: RealmList<RealmString> = RealmList()

                if (!txtFirstGift.text.isNullOrEmpty()) {
                    gifts.add(RealmString(txtFirstGift.text.toString()))
                }
                if (!txtSecondGift.text.isNullOrEmpty()) {
                    gifts.add(RealmString(txtSecondGift.text.toString()))
                }
                if (!txtThirdGift.text.isNullOrEmpty()) {
                    gifts.add(RealmString(txtThirdGift.text.toString()))
                }

                val phoneNumber = if (!txtPersonPhoneNumber.text.isNullOrEmpty()) txtPersonPhoneNumber.text.toString() else ""

                try {
                    // The id is always 0 here, even when editing; only the phone number is
                    // trimmed, while name and email pass as typed.
                    addPersonListener(Person(0, txtPersonName.text.toString(), txtPersonMail.text.toString(), gifts, phoneNumber = phoneNumber.trim()))
                } catch (ex: UninitializedPropertyAccessException) {
                }

                dismiss()
            }

        }

        // The cast needs the dialog's owner activity to be an AddEventActivity, or the tap throws.
        lnlAddPersonFromContacts.setOnClickListener {
            Log.d("Activity", "Context")
            (ownerActivity as AddEventActivity).askForReadContactsPermission()
        }

    }

    /**
     * Overwrites name, phone and email with the contact's values and leaves the gift fields as
     * they are.
     */
    fun setPhoneContact(phoneContact: PhoneContact) {
        txtPersonName.setText(phoneContact.name)
        txtPersonPhoneNumber.setText(phoneContact.phoneNumber)
        txtPersonMail.setText(phoneContact.mail)
    }
    /**
     * Every check runs and marks its own field, so several errors can show at once; the result is
     * false if any check failed.
     */
    private fun validate(): Boolean {
        var isValid = true
        if (!txtPersonMail.text.toString().isValidMail()) {
            txtPersonMail.error = context.getString(R.string.err_invalid_email)
            isValid = false
        }
        // In edit mode the duplicate email scan runs only when the email was changed, so the
        // person's own stored entry is not counted against them.
        person?.let { p ->
            if (p._email != txtPersonMail.text.toString()) {
                currentEvent._persons?.forEach {
                    if (it._email == txtPersonMail.text.toString()) {
                        txtPersonMail.error = context.getString(R.string.err_email_exists)
                        isValid = false
                    }
                }
            }
            // Without a stored phone, control falls to the else branch, where any non-empty entry
            // is scanned against all persons, compared after trimming.
            if (!p.phoneNumber.isNullOrEmpty() && txtPersonPhoneNumber.text!!.toString().isNotEmpty()) {
                // An unchanged phone number is not checked against the other persons
                if (p.phoneNumber?.trim() != txtPersonPhoneNumber.text.toString().trim()) {
                    currentEvent._persons?.forEach {
                        if (it.phoneNumber?.trim() == txtPersonPhoneNumber.text.toString().trim()) {
                            txtPersonPhoneNumber.error = context.getString(R.string.err_phone_exists)
                            isValid = false
                        }
                    }
                }
            }
            else if(txtPersonPhoneNumber.text.toString().isNotEmpty()){
                currentEvent._persons?.forEach {
                    if (it.phoneNumber?.trim() == txtPersonPhoneNumber.text.toString().trim()) {
                        txtPersonPhoneNumber.error = context.getString(R.string.err_phone_exists)
                        isValid = false
                    }
                }
            }
        } ?: run {
            // For a new person the email is compared exactly, and the phone is compared after
            // trimming, only when one was entered.
            currentEvent._persons?.forEach {
                if (it._email == txtPersonMail.text.toString()) {
                    txtPersonMail.error = context.getString(R.string.err_email_exists)
                    isValid = false
                }
            }
            if(txtPersonPhoneNumber.text.toString().isNotEmpty()){
                currentEvent._persons?.forEach {
                    if (it.phoneNumber?.trim() == txtPersonPhoneNumber.text.toString().trim()) {
                        txtPersonPhoneNumber.error = context.getString(R.string.err_phone_exists)
                        isValid = false
                    }
                }
            }
        }
        // The name is not trimmed, so a name made only of spaces passes this check.
        if (txtPersonName.text.toString().isEmpty()) {
            txtPersonName.error = context.getString(R.string.err_name_required)
            isValid = false
        }

        return isValid
    }

}
