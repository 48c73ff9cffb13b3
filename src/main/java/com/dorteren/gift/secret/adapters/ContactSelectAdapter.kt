/*
 * Shows phone contacts in a RecyclerView with a single selectable row and a text filter. The
 * constructor's list stays the full set, while phoneContactFiltered holds the rows actually shown.
 * getFilter refills that shown list and reports through onNoUsersFound or onUsersFound whether
 * anything matched. Selection is held as contactId: a tap stores the row's id and rebinds every
 * row. Each bind then recomputes the checked state and isSelected flag from contactId, and
 * itemSelected reads those flags later.
 */
package com.dorteren.gift.secret.adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorteren.gift.secret.R
import com.dorteren.gift.secret.common.hideKeyboard
import com.dorteren.gift.secret.entities.PhoneContact
import java.util.Locale

/**
 * _is_exchanged only seeds _exchange, which decides whether each row displays its phone number.
 */
class ContactSelectAdapter(val context: Context, val phoneContacts: List<PhoneContact>, val onNoUsersFound: () -> Unit, val onUsersFound: () -> Unit, _is_exchanged: Boolean, val onUserSelected: () -> Unit) : RecyclerView.Adapter<ContactSelectAdapter.ViewHolder>(), Filterable {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvContactName: TextView = view.findViewById(R.id.lblContactName)
        val tvPhone: TextView = view.findViewById(R.id.lblPhone)
        val rdbContact: RadioButton = view.findViewById(R.id.rdbSelect)
        val tvEmail = view.findViewById<TextView>(R.id.lblEmail)
    }

    /**
     * Starts as a copy of phoneContacts and is what getItemCount, binding and allContacts read;
     * the filter replaces its contents in place rather than the list itself.
     */
    var phoneContactFiltered: MutableList<PhoneContact>? = phoneContacts.toMutableList()

    override fun getItemCount(): Int {
        return phoneContactFiltered!!.size
    }

    /**
     * Scans the shown rows and returns the last one whose isSelected is true. Flags are set during
     * binding, so a selected contact hidden by the current filter is not found, and with no match
     * the !! throws; callers must read this only after a selection.
     */
    val itemSelected: PhoneContact
        get() {
            var phoneContact: PhoneContact? = null
            phoneContactFiltered?.apply {
                for (item in this) {
                    if (item.isSelected) {
                        phoneContact = item
                    }
                }
            }
            return phoneContact!!
        }

    var selectedPosition: Int = RecyclerView.NO_POSITION
    /**
     * Id of the chosen contact, compared with each row's id in onBindViewHolder to decide which
     * row is checked.
     */
    var contactId: String = String()
    var _exchange: Boolean = _is_exchanged

    val allContacts: MutableList<PhoneContact>
        get() {
            return phoneContactFiltered!!
        }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.adapter_contact, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        try {
            // The row is looked up by holder.adapterPosition, and any exception anywhere in
            // binding is caught and ignored.
            val phoneContact = phoneContactFiltered?.get(holder.adapterPosition)
            holder.tvContactName.text = phoneContact?.name
            // The phone number line is shown only when _exchange is true and is otherwise removed
            // from the layout.
            if (_exchange) {
                holder.tvPhone.visibility = View.VISIBLE
                holder.tvPhone.text = phoneContact?.phoneNumber
            } else {
                holder.tvPhone.visibility = View.GONE
            }


            holder.rdbContact.isSelected = phoneContact!!.isSelected
            // When mail is empty the line is hidden and its text cleared, so a recycled view does
            // not keep an address from a previous contact.
            if (phoneContact.mail.isNotEmpty()) {
                holder.tvEmail.visibility = View.VISIBLE
                holder.tvEmail.text = phoneContact.mail
            } else {
                holder.tvEmail.visibility = View.GONE
                holder.tvEmail.text = ""
            }
            holder.itemView.setOnClickListener() {
                try {
                    selectedPosition = holder.adapterPosition
                    contactId = phoneContact.id
                    // notifyDataSetChanged rebinds every row, so the previously checked row is
                    // compared against the new contactId and unchecked.
                    notifyDataSetChanged()
                    (context as Activity).hideKeyboard()
                    onUserSelected()
                } catch (_: Exception) {
                }

            }

            holder.rdbContact.setOnClickListener() {

                try {

                    // Clears flags on the full list, including contacts hidden by the filter,
                    // before the rebind sets the new one.
                    for ( item in phoneContacts) {
                        item.isSelected = false
                    }
                    selectedPosition = holder.adapterPosition
                    contactId = phoneContact.id
                    notifyDataSetChanged()
                    (context as Activity).hideKeyboard()
                    onUserSelected()

                } catch (_: Exception) {
                }

            }


            // For example, with contactId "7", the row whose id is "7" is checked and flagged in
            // both lists, while every other bound row is unchecked and cleared.
            var isSelected = (contactId == phoneContact.id)
            holder.rdbContact.setChecked(isSelected)
            phoneContact.isSelected = isSelected
            phoneContacts.find { it.id == phoneContact.id }?.isSelected = isSelected
        } catch (_: Exception) {
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                try {
                    var search = constraint.toString()
                    // A fresh copy is made each time so clearing phoneContactFiltered never
                    // empties phoneContacts. The shown list changes only in publishResults, on the
                    // UI thread.
                    val filtered = if (search.isEmpty()) {
                        phoneContacts.toMutableList()
                    } else {
                        val resultList = ArrayList<PhoneContact>()
                        for (row in phoneContacts) {
                            // Case-insensitive substring match in the default locale on name,
                            // phone number or mail; a search of "55" keeps a contact whose number
                            // contains 55 even if the name and mail do not.
                            if (row.name.lowercase(Locale.getDefault())
                                    .contains(search.lowercase(Locale.getDefault()))
                                || row.phoneNumber.lowercase(Locale.getDefault())
                                    .contains(search.lowercase(Locale.getDefault()))
                                     || row.mail.lowercase(Locale.getDefault())
                                    .contains(search.lowercase(Locale.getDefault()))
                            ){
                                resultList.add(row)
                            }
                        }
                        resultList.toMutableList()
                    }

                    var filterResults = Filter.FilterResults()
                    filterResults.values = filtered
                    return filterResults
                } catch (ex: Exception) {
                    // values stays null here, so the cast in publishResults throws and its catch
                    // leaves the shown list unchanged.
                    return FilterResults()
                }
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                try {
                    var filteredList = ArrayList<PhoneContact>()
                    for (item in (results?.values as ArrayList<*>)) {
                        if (item is PhoneContact) {
                            filteredList.add(item)
                        }
                    }
                    // The shown list is refilled in place with the filtered items.
                    phoneContactFiltered?.clear()
                    phoneContactFiltered?.addAll(filteredList)
                    // Exactly one of the two callbacks runs per published result, chosen by
                    // whether any row remains after filtering.
                    if (phoneContactFiltered!!.isEmpty()) {
                        onNoUsersFound()
                    } else {
                        onUsersFound()
                    }
                    notifyDataSetChanged()
                } catch (ex: Exception) {
                }
            }
        }
    }
}
