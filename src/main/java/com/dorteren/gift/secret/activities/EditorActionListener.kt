/*
 * Singleton editor-action listener that returns false, so the TextView falls back to its default
 * action handling.
 */
package com.dorteren.gift.secret.activities

import android.view.KeyEvent
import android.widget.TextView

internal object EditorActionListener : TextView.OnEditorActionListener {

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        return false
    }

}
