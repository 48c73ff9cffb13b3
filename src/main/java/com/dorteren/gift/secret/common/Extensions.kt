/*
 * Extension helpers for activities, views, text fields, dates, numbers and Person entities. They
 * show or hide the keyboard, block touches, flag empty fields with an error and format month names
 * and two-digit numbers. They also check email syntax and decide whether two people match by name,
 * email, phone and gift strings. A top-level contacts list is shared by every caller.
 */
package com.dorteren.gift.secret.common

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import com.dorteren.gift.secret.BaseApp
import com.dorteren.gift.secret.R
import com.dorteren.gift.secret.entities.Person
import com.dorteren.gift.secret.entities.PhoneContact

import java.util.Date

/**
 * Throws ClassCastException if the application object is not a BaseApp.
 */
fun Activity.getApp(): BaseApp {
    return this.application as BaseApp;
}

/**
 * Mutable top-level list shared by every caller in the process; it starts empty and is replaced by
 * assignment.
 */
var contacts =  emptyList<PhoneContact>()

fun Activity.hideKeyboard() {
    try {
        val imm = this.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        var view = this.currentFocus
        // With no focused view the !! throws and the catch swallows it, so nothing happens.
        imm.hideSoftInputFromWindow(view!!.windowToken, 0)
    } catch (e:Exception) {
    }
}

/**
 * Works for negatives too: -4 % 2 is 0, so the result is true, and -3 % 2 is -1, so it is false.
 */
fun Int.isEven():Boolean {
    return this % 2 == 0
}

/**
 * Returns true when the field is empty, after showing the error on it, so true means validation
 * failed.
 */
fun EditText.validateEmpty(error: String):Boolean {
    if(text.isNullOrEmpty()) {
        setError(error)
        return true
    }
    return false
}

/**
 * Checks the given string instead of the field's own text, but still sets the error on this field.
 */
fun EditText.validateEmpty(stringToValidate: String, error: String):Boolean {
    if(stringToValidate.isEmpty()) {
        setError(error)
        return true
    }
    return false
}

fun View.absY(): Int {
    val location = IntArray(2)
    this.getLocationOnScreen(location)

    // Index 1 holds the vertical screen coordinate in pixels.
    return location[1]
}

/**
 * The month comes from the 0-based Date.month. A month of 2 gives "Marzo" when the language
 * resource is "es" and "March" for any other language. A month outside 0..11 returns the empty
 * string.
 */
fun Date.getMonthString(context:Context) : String {
    val language = context.getString(R.string.language)
    var ret = ""

    if(language == "es") {
        if(month == 0) {
            ret = "Enero"
        } else if(month == 1) {
            ret = "Febrero"
        }  else if(month == 2) {
            ret = "Marzo"
        }  else if(month == 3) {
            ret = "Abril"
        }  else if(month == 4) {
            ret = "Mayo"
        }  else if(month == 5) {
            ret = "Junio"
        }  else if(month == 6) {
            ret = "Julio"
        }  else if(month == 7) {
            ret = "Agosto"
        }  else if(month == 8) {
            ret = "Septiembre"
        }  else if(month == 9) {
            ret = "Octubre"
        }  else if(month == 10) {
            ret = "Noviembre"
        }  else if(month == 11) {
            ret = "Diciembre"
        }
    } else {
        if(month == 0) {
            ret = "January"
        }  else if(month == 1) {
            ret = "February"
        }   else if(month == 2) {
            ret = "March"
        }   else if(month == 3) {
           ret = "April"
        }    else if(month == 4) {
            ret = "May"
        }     else if(month == 5) {
            ret = "June"
        }     else if(month == 6) {
            ret = "July"
        }     else if(month == 7) {
            ret = "August"
        }     else if(month == 8) {
            ret = "September"
        }     else if(month == 9) {
            ret = "October"
        }      else if(month == 10) {
            ret = "November"
        }       else if(month == 11) {
            ret = "December"
        }
    }

    return ret
}

fun Person.same(person: Person) : Boolean {
    try {
        // Normalizes the argument in place: an empty phone becomes null; a null phone throws and
        // is ignored. The phones are compared with null read as empty, so order doesn't matter.
        if (person.phoneNumber!!.isEmpty()) {
            person.phoneNumber = null
        }
    } catch (e:java.lang.Exception) {

    }
    // Gift lists count only when both are non-null. If their sizes are equal and non-zero, the
    // strings are compared index by index, so [a, b] against [a, c] records index 1 and fails.
    // Otherwise the sizes alone decide, so [] against [] is true and [a] against [] is false. If
    // either list is null, the people match.
    if(_name == person._name && _email == person._email && phoneNumber.orEmpty() == person.phoneNumber.orEmpty()) {
        var differing =  mutableListOf<Int>()

        if(_giftsR != null && person._giftsR != null) {
            if(_giftsR!!.size == person._giftsR!!.size && _giftsR!!.size > 0 && person._giftsR!!.size > 0) {
                for(i in 0 until _giftsR!!.size) {
                    if(_giftsR!![i].string != person._giftsR!![i].string) {
                        differing.add(i)
                    }
                }

                return differing.isEmpty()
            }

            return _giftsR!!.size == person._giftsR!!.size
        }

        return true
    }

    return false
}

fun Int.toZeroString() :String {
    // Pads values below 10 with one zero: 7 gives "07", 12 gives "12".
    return if(this < 10) {
        "0$this"
    } else {
        toString()
    }
}

fun String.isValidMail():Boolean {
    // matches() needs the whole string, not just a part of it, to fit Android's email pattern.
    return android.util.Patterns.EMAIL_ADDRESS.matcher(this).matches()
}

fun Activity.lockScreen() {
    // The window ignores all touches until unlockScreen clears the same flag.
    this.window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
}

fun Activity.unlockScreen() {
    this.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
}

fun View.showKeyboard() {
    this.requestFocus()
    val imm = context.getSystemService(Activity.INPUT_METHOD_SERVICE)  as InputMethodManager
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
}

fun View.hideKeyboard() {
    val imm = context.getSystemService(Activity.INPUT_METHOD_SERVICE)  as InputMethodManager
    imm.hideSoftInputFromWindow(this.windowToken, 0)
}

fun Activity.hideKeyBoard(editText: EditText) {
    // Does nothing.
}
