// Replacement for me.shaohui.advancedluban's OnCompressListener (the library is not served): what
// Luban.launch reports, on the main thread.
package me.shaohui.advancedluban

import java.io.File

interface OnCompressListener {
    fun onStart()
    fun onSuccess(file: File?)
    fun onError(e: Throwable?)
}
