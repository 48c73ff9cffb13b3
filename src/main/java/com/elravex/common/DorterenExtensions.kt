package com.elravex.common

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.content.ContextCompat
import java.util.Collections

/**
 * attachToRoot is false, so the view gets this group's layout params but must be added by the
 * caller.
 */
fun ViewGroup.inflate(layoutId: Int): View = LayoutInflater.from(context).inflate(layoutId, this, false)

/**
 * Dismisses a dialog shown on the given activity and returns null, so a shared slot lets it go;
 * any other dialog is returned as it is.
 */
fun <T : Dialog> T?.releasedWith(activity: Context?): T? {
    if (this == null || (context as? ContextWrapper)?.baseContext != activity) return this
    dismiss()
    return null
}

// Shuffle a list
fun <T> Iterable<T>.shuffle() : List<T> {
    // Copies into a new list first, so the receiver is never reordered.
    var list = java.util.ArrayList<T>(this.toList())
    Collections.shuffle(list)
    return list;
}

// Extension function to get a safe context
fun Context.safeContext(): Context {
    val context: Context?
    context = try {
        // Already device-protected contexts are returned unchanged; on platforms without
        // isDeviceProtectedStorage the call throws and the normal path is used.
        if (!isDeviceProtectedStorage) this else null
    } catch (e: NoSuchMethodError) {
        this
    }

    return context?.let {
        val appContext = it.applicationContext
        // Falls back to the application context when no device-protected storage context can be
        // created.
        ContextCompat.createDeviceProtectedStorageContext(appContext) ?: appContext
    } ?: this
}

// return a lazy instance
fun <T> lazyFast(operation: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE) { operation() }

// close keyboard with silence error
fun Activity.hideKeyboard() {
    try {
        val inputMethodManager = this.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // Throws when nothing has focus; the error is swallowed and the keyboard stays as it is.
        inputMethodManager.hideSoftInputFromWindow(this.currentFocus!!.windowToken, 0)
    } catch (e: Exception) {

    }

}

// run the listener when the keyboard's done action is pressed
fun EditText.onKeyboardOkAction(
        okListener: (() -> Unit)? = null) {
    // With a null listener, no editor-action listener is installed.
    okListener?.also {
        setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    okListener.invoke()
                    // Returning true consumes the Done action; other actions fall through to
                    // default handling.
                    true
                }
                else -> false
            }
        }
    }
}
