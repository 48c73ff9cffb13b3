/*
 * Shows a list of events in a RecyclerView and lets the user pick several of them for deletion.
 * Binding a row fills in the title and a formatted date. If a stored date is out of range, binding
 * corrects it and passes the event to DataHandler.addEvent. It then colours the row as
 * highlighted, beige or accent. The adapter's SecretGiftActionMode base keeps the shared state:
 * multiSelect, selectedItems and actionMode. Each ViewHolder gets the adapter as that object, so
 * row taps toggle indices in it. Deleting ends in onDeleteAccepted, which reloads the items from
 * DataHandler.events, clears the selection, finishes the action mode and redraws.
 */
package com.dorteren.gift.secret.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.dorteren.gift.secret.R
import com.dorteren.gift.secret.common.SecretGiftActionMode
import com.dorteren.gift.secret.common.getMonthString
import com.dorteren.gift.secret.common.isEven
import com.dorteren.gift.secret.database.DataHandler
import com.dorteren.gift.secret.entities.Event

import kotlinx.android.synthetic.main.adapter_event.view.*

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class EventAdapter(
        private val context:Context,
        private var items:MutableList<Event>,
        private val deleteClicked:(SecretGiftActionMode, List<Event>) -> Unit,
        private val communicatesEvents: (Event, View) -> Unit
) : SecretGiftActionMode(deleteClicked){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passes the adapter itself, so every holder reads and changes the same selection state.
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.adapter_event, parent, false), this)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bindItems(items[position], communicatesEvents)

    override fun getItemCount(): Int = items.size

    /**
     * Holds the adapter only through its SecretGiftActionMode type, which is all the selection
     * code needs.
     */
    class ViewHolder(itemView: View, private val secretGiftActionMode: SecretGiftActionMode) : RecyclerView.ViewHolder(itemView) {
        fun bindItems(item: Event, communicatesEvents: (Event, View) -> Unit) {
            itemView.lblEvent.text = item._title
            if (item._when != null){
                // All three calendars start from the current moment, so each bound keeps today's
                // month, day and time and only its year is changed.
                val maxDate = Calendar.getInstance()
                val minDate = Calendar.getInstance()
                val itemDate = Calendar.getInstance()
                itemDate.time = item._when
                maxDate.set(Calendar.YEAR, 3000)
                minDate.set(Calendar.YEAR, 0)
                //Dates after year 3000 carry an extra 1900 years; shift them back and save the event
                if (itemDate.time.after(maxDate.time)){
                    // For example, a stored date in year 3918 comes out as 2018, with month and
                    // day unchanged.
                    itemDate.add(Calendar.YEAR, -1900)
                    item._when = itemDate.time
                    DataHandler.addEvent(item)
                }
                //Dates before year 0 are moved to the current year and the event is saved
                else if (itemDate.time.before(minDate.time)){
                    // Only the year is replaced, so a date's month and day survive.
                    itemDate.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR))
                    item._when = itemDate.time
                    DataHandler.addEvent(item)
                }
                val month = if (item._when != null) { item._when!!.getMonthString(itemView.context) } else { null }
                // The month name sits inside single quotes, so SimpleDateFormat prints it as
                // literal text, and Locale.US only governs the digits: Spanish gives "05 de
                // <month> 2024", any other language gives "<month> 05, 2024".
                if (itemView.context.getString(R.string.language) == "es"){
                    itemView.lblDate.text = SimpleDateFormat("dd 'de $month' yyyy", Locale.US).format(itemDate.time)
                } else {
                    itemView.lblDate.text = SimpleDateFormat("'$month' dd, yyyy", Locale.US).format(itemDate.time)
                }
            } else {
                // Events with no date show the pending text instead.
                itemView.lblDate.text = itemView.context.getText(R.string.pending)
            }

            // Outside multi-select a tap opens the event. Inside it, a tap toggles the row, and
            // the action mode is finished once no row is left selected.
            itemView.rllEventContainer.setOnClickListener {
                if (!secretGiftActionMode.multiSelect){
                    communicatesEvents(item, itemView.rllEventContainer)
                } else {
                    selectItem(itemView.context, this.position)
                    if (secretGiftActionMode.selectedItems.size == 0){
                        secretGiftActionMode.actionMode!!.finish()
                    }
                }
            }

            // The options icon forwards the event with the icon as the view, whether or not
            // multi-select is on.
            itemView.imgUserOptions.setOnClickListener {
                communicatesEvents(item, itemView.imgUserOptions)
            }

            // Sets the colour on every bind, because recycled rows keep the background from their
            // last position: the delete highlight for a selected row, else the alternating colour.
            if (secretGiftActionMode.hasIndex(this.position)){
                itemView.rllEventContainer.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.deleteSelection))
            } else if (this.position.isEven()){
                itemView.rllEventContainer.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.beige))
            } else {
                itemView.rllEventContainer.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.colorAccent))
            }

            // The first long press starts the action mode with the adapter as its callback. Every
            // long press then toggles the row. Returning true consumes the press, so no ordinary
            // click follows it.
            itemView.rllEventContainer.setOnLongClickListener {
                if (!secretGiftActionMode.multiSelect){
                    (itemView.context as AppCompatActivity).startSupportActionMode(secretGiftActionMode)
                }
                selectItem(itemView.context, this.position)
                if (secretGiftActionMode.selectedItems.size == 0){
                    secretGiftActionMode.actionMode!!.finish()
                }
                true
            }

        }

        /**
         * Toggles the index through handleIndex and recolours this row at once, without waiting
         * for a rebind.
         */
        fun selectItem(context:Context, index:Int){
            this.secretGiftActionMode.handleIndex(index)
            if (secretGiftActionMode.hasIndex(index)){
                itemView.rllEventContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.deleteSelection))
            } else if(this.position.isEven()){
                itemView.rllEventContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.beige))
            } else {
                itemView.rllEventContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent))
            }
        }
    }

    override fun onDestroyAction(mode: ActionMode?) {
        // Rebinds every row so that no selection highlight stays on screen.
        this.notifyDataSetChanged()
    }

    override fun onDeleteSelected() {
        super.onDeleteSelected()
        // Runs the base class's delete step first, then refreshes the list.
        this.onDeleteAccepted()
    }

    override fun onCreateAction(mode: ActionMode?, menu: Menu) {
    }

    override fun getItemsToDelete(): MutableList<Event> {
        // Picks the events at the selected indices, in the order they appear in selectedItems.
        return items.slice(this.selectedItems) as MutableList<Event>
    }

    override fun onDeleteAccepted() {
        // Replaces the list with a fresh copy of DataHandler.events, so later bindings and index
        // lookups use the data left after the deletion.
        items = DataHandler.events.toMutableList()
        // The selection is cleared before the action mode is finished, so the redraw that follows
        // shows no highlighted rows.
        this.selectedItems.clear()
        // The action mode may already have ended, so it is finished only when one is present.
        if (actionMode != null){
            actionMode!!.finish()
        }
        this.notifyDataSetChanged()
    }

    override fun getDeleteString():String {
        return context.getString(R.string.delete)
    }
}
