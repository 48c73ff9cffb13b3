// Replacement for me.shaohui.advancedluban's Luban (the library is not served): launch re-compresses
// the picture off the main thread as a JPEG file in the cache folder, its longest side at most
// 1280 px at quality 60, and, when a maximum size in KB is set, with lower quality and then halved
// sides until it fits; it reports onStart at once and onSuccess or onError on the main thread. The
// one way of compressing serves every gear.
package me.shaohui.advancedluban

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

class Luban private constructor(private val cacheDir: File, private val file: File) {
    private var maxSize = 0

    fun putGear(gear: Int) = this

    fun setMaxSize(size: Int) = apply { maxSize = size }

    fun launch(listener: OnCompressListener) {
        val main = Handler(Looper.getMainLooper())
        listener.onStart()
        Thread {
            try {
                val compressed = compress()
                main.post { listener.onSuccess(compressed) }
            } catch (e: Throwable) {
                main.post { listener.onError(e) }
            }
        }.start()
    }

    private fun compress(): File {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 1280) sample *= 2
        var bitmap = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw IOException("Cannot decode ${file.path}")
        var quality = 60
        while (true) {
            val bytes = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes)
            if (maxSize <= 0 || bytes.size() <= maxSize * 1024 || bitmap.width < 2 || bitmap.height < 2) {
                val out = File.createTempFile("luban", ".jpg", cacheDir)
                out.writeBytes(bytes.toByteArray())
                return out
            }
            if (quality > 10) quality -= 10
            else bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width / 2, bitmap.height / 2, true)
        }
    }

    companion object {
        const val THIRD_GEAR = 3

        fun compress(context: Context?, file: File) = Luban(context!!.cacheDir, file)
    }
}
