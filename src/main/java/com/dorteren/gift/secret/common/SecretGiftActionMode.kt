/*
 * Combines a RecyclerView adapter of events with the ActionMode callback used to select several
 * events and delete them. Starting the mode turns on multiSelect and adds the delete item. A click
 * on any item passes getItemsToDelete() to the deleteClicked callback. Ending the mode clears the
 * selected positions, which handleIndex toggles.
 */
package com.dorteren.gift.secret.common

import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.RecyclerView

import com.dorteren.gift.secret.adapters.EventAdapter
import com.dorteren.gift.secret.entities.Event

abstract class SecretGiftActionMode(private val deleteClicked:(SecretGiftActionMode, List<Event>) -> Unit) : RecyclerView.Adapter<EventAdapter.ViewHolder>(),
    ActionMode.Callback {

    var actionMode : ActionMode? = null
    var multiSelect = false
    val selectedItems = ArrayList<Int>()

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        actionMode = mode
        multiSelect = true
        menu!!.add(getDeleteString())
        onCreateAction(mode, menu)
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        // Returning false tells ActionMode that the menu was not changed.
        return false
    }

    override fun onDestroyActionMode(mode: ActionMode?) {
        multiSelect = false
        selectedItems.clear()
        onDestroyAction(mode)
    }

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        // Any item triggers the delete callback, including items a subclass adds in
        // onCreateAction.
        deleteClicked(this, getItemsToDelete())
        return true
    }

    fun handleIndex(index: Int) {
        if(!hasIndex(index)) {
            selectedItems.add(index)
        } else {
            // remove takes the Int as a value, not a position: with [3, 5], handleIndex(5) leaves
            // [3].
            selectedItems.remove(index)
        }

    }

    fun hasIndex(index: Int) : Boolean {
        return selectedItems.contains(index)
    }

    open fun onDeleteSelected() {
        selectedItems.clear()
        // This needs an active action mode, or the !! throws. finish() leads to
        // onDestroyActionMode, which clears the selection again and calls onDestroyAction.
        actionMode!!.finish()
    }

    abstract fun getDeleteString() : String
    abstract fun getItemsToDelete() : List<Event>
    abstract fun onCreateAction(mode: ActionMode?, menu: Menu)
    abstract fun onDestroyAction(mode: ActionMode?)
    abstract fun onDeleteAccepted()
}
