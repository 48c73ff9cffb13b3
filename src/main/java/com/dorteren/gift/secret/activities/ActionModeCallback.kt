/*
 * Declines action mode: onCreateActionMode returns false, so the platform cancels the mode before
 * any menu is shown.
 */
package com.dorteren.gift.secret.activities

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem

internal class ActionModeCallback : ActionMode.Callback {

    /**
     * Because creation fails, the prepare, click and destroy methods have no mode to act on and do
     * nothing.
     */
    override fun onCreateActionMode(actionMode: ActionMode?, menu: Menu?): Boolean {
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
