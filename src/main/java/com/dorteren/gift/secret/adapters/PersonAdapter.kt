/*
 * Lists persons in a RecyclerView, showing each one's name and email. Tapping a row passes the
 * person and its bound position to listener. Tapping the options icon passes the person, the icon
 * view and the position to deletePersonListener. The adapter keeps no selection state of its own.
 */
package com.dorteren.gift.secret.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dorteren.gift.secret.R
import com.dorteren.gift.secret.entities.Person

import kotlinx.android.synthetic.main.adapter_person.view.*

class PersonAdapter(private val items:MutableList<Person>,
                    private var listener: (Person, Int) -> Unit,
                    private var deletePersonListener: (Person, View, Int) -> Unit
) : RecyclerView.Adapter<PersonAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.adapter_person, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position is captured at bind time, so callbacks report the index the row had when it
        // was last bound.
        holder.bindItems(items[position], listener, position, deletePersonListener)
    }

    override fun getItemCount() = items.size

    // Returns the backing list itself; changes made through it show on screen only after the
    // adapter is notified.
    fun getItems() = items

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItems(item: Person, listener: (Person, Int) -> Unit, index:Int, deletePersonListener: (Person, View, Int) -> Unit) {
            itemView.lblName.text = item._name
            itemView.lblMail.text = item._email
            itemView.rllContainer.setOnClickListener {
                listener(item, index)
            }
            // v is the options icon, passed on so the callback can anchor its own UI to it.
            itemView.imgUserOptions.setOnClickListener { v ->
                deletePersonListener(item, v, index)
            }
        }
    }
}
