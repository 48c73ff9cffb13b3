/*
 * Sends all output through one process-wide switch, set by setCanLog and on by default. Each
 * message is split into chunks of at most 999 characters, and each chunk is logged as its own line
 * under the same tag. Exceptions are forwarded to DorterenErrors rather than written directly.
 */
package com.elravex.common

import android.content.Context
import android.util.Log
import com.elravex.R

object DorterenLogger {
    private var _canLog = true

    /**
     * Método para parar ou ativar o log dos componentes do Dorteren
     * @param canLog
     */
    fun setCanLog(canLog: Boolean) {
        _canLog = canLog
    }

    fun logDebug(context: Context?, title: String, message: String) {
        if (_canLog) {
            for (msg in wrapString(message)) {
                // Without a context the tag is just "Dorteren" and the title is dropped.
                Log.d(if (context == null) "Dorteren" else context.getString(R.string.app_name) + "_" + title, msg)
            }
        }
    }

    fun logMessage(context: Context?, title: String, message: String) {
        if (_canLog) {
            for (msg in wrapString(message)) {
                Log.i(if (context == null) "Dorteren" else context.getString(R.string.app_name) + "_" + title, msg)
            }
        }
    }

    fun logWarning(context: Context?, title: String, message: String) {
        if (_canLog) {
            for (msg in wrapString(message)) {
                Log.e(if (context == null) "Dorteren" else context.getString(R.string.app_name) + "_" + title, msg)
            }
        }
    }

    fun logError(ex: Exception) {
        if (_canLog) {
            DorterenErrors.printException(ex)
        }
    }

    /**
     * Produces length/999 + 1 pieces. For example, 2000 characters give the ranges 0–999, 999–1998
     * and 1998–2000. Exactly 1998 characters give a trailing empty piece, and an empty message
     * yields a single empty piece.
     */
    private fun wrapString(message: String?): ArrayList<String> {
        if (message == null) return java.util.ArrayList()
        val size = 999
        val retorno = ArrayList<String>()
        val piecesSize = message.length / size
        for (i in 0..piecesSize) {
            val begin = i * size
            val end = (i + 1) * size
            val piece = message.substring(begin, if (end > message.length) message.length else end)
            retorno.add(piece)
        }

        return retorno
    }
}
