package com.elravex.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Base64
import android.util.Patterns
import android.webkit.URLUtil
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

object DorterenUtilities {

    /**
     * True when the active network is connected; false with no network at all.
     */
    @Suppress("DEPRECATION")
    fun isConnectingToInternet(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when there is no network, and the safe call turns that into
        // false.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    /**
     * Copies the bytes of from into to, replacing what to held.
     */
    fun copyFile(from: File, to: File) {
        // FileOutputStream truncates to, so a shorter source leaves none of the old bytes behind.
        // Both streams close even when the copy throws.
        from.inputStream().use { input -> FileOutputStream(to).use { input.copyTo(it) } }
    }

    /**
     * Writes the whole stream to the file at path and closes the stream.
     */
    fun saveFile(inputStream: InputStream, path: String) {
        inputStream.use { input -> FileOutputStream(path).use { input.copyTo(it) } }
    }

    /**
     * Only http and https addresses count as URLs, so file paths and Base64 text give false.
     */
    fun isValidUrl(url: String?): Boolean {
        // isNetworkUrl checks the scheme; WEB_URL then checks the form of the rest of the address.
        return url != null && URLUtil.isNetworkUrl(url) && Patterns.WEB_URL.matcher(url).matches()
    }

    /**
     * Base64.DEFAULT breaks the text into lines; the callers strip the line breaks.
     */
    fun convertToBase64(file: File): String {
        return Base64.encodeToString(file.readBytes(), Base64.DEFAULT)
    }

    /**
     * Turns the bitmap upright by its EXIF orientation. A null bitmap or a normal orientation is
     * returned as it is; otherwise the source is recycled and the turned copy returned.
     */
    fun rotateBitmap(bitmap: Bitmap?, orientation: Int): Bitmap? {
        if (bitmap == null) return null
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            // Transpose and transverse are a quarter turn followed by a mirror; postScale applies
            // the mirror after the rotation.
            ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            else -> return bitmap
        }
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        // createBitmap can return the source itself when nothing changes, so the source is
        // recycled only when a new bitmap was made.
        if (rotated != bitmap) bitmap.recycle()
        return rotated
    }

    /**
     * Decodes the picture at path (or, without a path, at uri) subsampled by a power of two
     * towards maxWidth x maxHeight, and turned upright by its EXIF orientation. useMaxScale picks
     * the larger of the two side ratios, so the result fits inside both bounds; otherwise the
     * smaller one, so only one side has to fit. Returns null when the data is not a picture; a
     * file that cannot be read throws.
     */
    fun loadBitmap(path: String?, uri: Uri?, maxWidth: Float, maxHeight: Float, useMaxScale: Boolean, context: Context): Bitmap? {
        // Each of the three passes below needs a fresh stream, because a stream read to its end is
        // not rewound.
        fun open(): InputStream? = if (path != null) File(path).inputStream() else uri?.let { context.contentResolver.openInputStream(it) }

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        (open() ?: return null).use { BitmapFactory.decodeStream(it, null, bounds) }
        // A failed bounds decode leaves outWidth and outHeight at -1.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        val scaleWidth = bounds.outWidth / maxWidth
        val scaleHeight = bounds.outHeight / maxHeight
        val scale = if (useMaxScale) Math.max(scaleWidth, scaleHeight) else Math.min(scaleWidth, scaleHeight)
        var sampleSize = 1
        // This finds the largest power of two not above scale. For a 4000x3000 picture into
        // 1000x1000 the ratios are 4 and 3. useMaxScale takes 4 and gives sampleSize 4 (1000x750);
        // otherwise 3 gives 2 (2000x1500).
        while (sampleSize * 2 <= scale) sampleSize *= 2

        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val bitmap = open()?.use { BitmapFactory.decodeStream(it, null, options) } ?: return null

        var orientation = ExifInterface.ORIENTATION_NORMAL
        // If ExifInterface cannot read the stream, the picture stays unrotated instead of failing
        // the load.
        try {
            orientation = open()!!.use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
        } catch (e: Exception) {
        }
        return rotateBitmap(bitmap, orientation)
    }

    /**
     * Stack blur: each pixel becomes the average of its neighbours within radius, weighted by
     * radius + 1 - distance (a tent), first along the rows and then along the columns, with the
     * edge pixels repeated past the border. The sums are carried from pixel to pixel, so the cost
     * does not grow with the radius. With canReuseInBitmap the result is written into the given
     * bitmap (which must be mutable); otherwise into a copy. Returns null for a radius below 1.
     */
    fun stack(bitmap: Bitmap, radius: Int, canReuseInBitmap: Boolean): Bitmap? {
        if (radius < 1) return null
        // The copy is ARGB_8888 and mutable, so setPixels can write into it.
        val result = if (canReuseInBitmap) bitmap else bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val w = result.width
        val h = result.height
        val pixels = IntArray(w * h)
        // line holds the row-blurred picture; the column pass reads it and writes back into
        // pixels.
        val line = IntArray(w * h)
        result.getPixels(pixels, 0, w, 0, 0, w, h)

        for (y in 0 until h) blurLine(pixels, line, y * w, 1, w, radius)
        for (x in 0 until w) blurLine(line, pixels, x, w, h, radius)

        result.setPixels(pixels, 0, w, 0, 0, w, h)
        return result
    }

    /**
     * Blurs the count pixels of src starting at start, step apart, into the same places of dst,
     * each of the four ARGB channels on its own.
     *
     * With p the line and weights radius + 1 - |i|, the sum at x + 1 is the sum at x plus the
     * pixels x + 1 .. x + radius + 1 (sumIn) minus the pixels x - radius .. x (sumOut).
     */
    private fun blurLine(src: IntArray, dst: IntArray, start: Int, step: Int, count: Int, radius: Int) {
        // The tent weights add up to (radius + 1)². For radius 2 that is 1 + 2 + 3 + 2 + 1 = 9, so
        // sum / divisor stays within 0..255.
        val divisor = (radius + 1) * (radius + 1)
        val result = IntArray(count)
        for (shift in 0..24 step 8) {
            // Indexes past either end are clamped, which repeats the edge pixel.
            fun p(i: Int) = (src[start + i.coerceIn(0, count - 1) * step] shr shift) and 0xFF

            var sum = 0
            var sumIn = 0
            var sumOut = 0
            for (i in -radius..radius) sum += (radius + 1 - Math.abs(i)) * p(i)
            for (i in 1..radius + 1) sumIn += p(i)
            for (i in -radius..0) sumOut += p(i)

            for (x in 0 until count) {
                // Each channel fills its own byte, so OR-ing the four shifted results builds the
                // whole ARGB value.
                result[x] = result[x] or ((sum / divisor) shl shift)
                sum += sumIn - sumOut
                sumIn += p(x + radius + 2) - p(x + 1)
                sumOut += p(x + 1) - p(x - radius)
            }
        }
        for (x in 0 until count) dst[start + x * step] = result[x]
    }
}
