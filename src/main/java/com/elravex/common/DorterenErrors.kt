/*
 * Holds integer codes for kinds of failure, plus two helpers that turn an exception's full stack
 * trace into text; one writes it to the Android log under the tag "Error" and the other returns
 * it.
 */
package com.elravex.common

import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter

object DorterenErrors {

    val INTERNET_CODE = 10001
    val SERVER_CODE = 10002
    val TIMEOUT_CODE = 10003
    val OK_CODE = 10004
    val UNKNOWN_CODE = 10005



    fun printException(ex: Exception){
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        ex.printStackTrace(pw)
        // Flushing moves anything the PrintWriter buffered into the StringWriter before its text
        // is read.
        pw.flush()
        Log.e("Error", sw.toString())
    }

    fun getExceptionMessage(ex: Exception): String {
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        ex.printStackTrace(pw)
        pw.flush()
        return sw.toString()
    }
}
