/*
 * A single test of DorterenUtilities, DorterenLogger and DorterenErrors. It covers connectivity,
 * file copy and save, Base64, URL checks, EXIF rotation, scaled loading, the stack blur, chunked
 * logging, the logging switch and exception messages.
 */
package com.elravex.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.ExifInterface
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DorterenUtilitiesTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()

    // L7
    @Test
    fun utilitiesLoggerAndErrors() {
        val connectivity = shadowOf(ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // With no active network, the check reports no connection.
        connectivity.setActiveNetworkInfo(null)
        assertFalse(DorterenUtilities.isConnectingToInternet(ctx))
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        assertTrue(DorterenUtilities.isConnectingToInternet(ctx))

        val bytes = byteArrayOf(1, 2, 3, 4, 5)
        val from = File(ctx.filesDir, "a.bin").apply { writeBytes(bytes) }
        val copy = File(ctx.filesDir, "b.bin").apply { writeText("older and longer") }
        DorterenUtilities.copyFile(from, copy)
        // The destination held longer text before, so matching exactly 5 bytes shows the copy
        // truncates it.
        assertArrayEquals(bytes, copy.readBytes())
        val saved = File(ctx.filesDir, "c.bin")
        DorterenUtilities.saveFile(bytes.inputStream(), saved.path)
        assertArrayEquals(bytes, saved.readBytes())
        assertArrayEquals(bytes, Base64.decode(DorterenUtilities.convertToBase64(from), Base64.DEFAULT))

        assertTrue(DorterenUtilities.isValidUrl("https://web.example/a.png"))
        // A bare file path has no scheme and does not count as a URL, nor does null.
        assertFalse(DorterenUtilities.isValidUrl(saved.path))
        assertFalse(DorterenUtilities.isValidUrl(null))

        val wide = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888)
        // For the normal orientation, the same bitmap instance comes back, not a copy.
        assertSame(wide, DorterenUtilities.rotateBitmap(wide, ExifInterface.ORIENTATION_NORMAL))
        val turned = DorterenUtilities.rotateBitmap(wide, ExifInterface.ORIENTATION_ROTATE_90)!!
        // The 90-degree turn swaps 4x2 into 2x4.
        assertEquals(2 to 4, turned.width to turned.height)

        val picture = File(ctx.filesDir, "p.png")
        picture.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val loaded = DorterenUtilities.loadBitmap(picture.path, null, 10f, 10f, true, ctx)!!
        // A 40x20 picture loaded into a 10x10 box becomes 10x5. Scaling by the smaller factor,
        // min(10/40, 10/20) = 0.25, keeps the 2:1 shape.
        assertEquals(10 to 5, loaded.width to loaded.height)

        val dot = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK); setPixel(2, 2, Color.WHITE) }
        // A radius-1 blur of one white pixel on black. It returns a new bitmap and leaves the
        // source untouched.
        val blurred = DorterenUtilities.stack(dot, 1, false)!!
        assertEquals(Color.WHITE, dot.getPixel(2, 2))
        // The centre keeps about a quarter of the white (63 of 255) and a direct neighbour about
        // an eighth (31). The corner, two steps away, stays black.
        assertEquals(Color.rgb(63, 63, 63), blurred.getPixel(2, 2))
        assertEquals(Color.rgb(31, 31, 31), blurred.getPixel(1, 2))
        assertEquals(Color.BLACK, blurred.getPixel(0, 0))
        // Radius 0 gives null instead of a blurred bitmap.
        assertNull(DorterenUtilities.stack(dot, 0, false))

        ShadowLog.clear()
        DorterenLogger.logMessage(ctx, "T", "x".repeat(1500))
        // 1500 characters are split into pieces of 999 and 501 under the tag "Secret Gift_T".
        assertEquals(listOf(999, 501), ShadowLog.getLogsForTag("Secret Gift_T").map { it.msg.length })
        DorterenLogger.setCanLog(false)
        DorterenLogger.logWarning(null, "T", "hidden")
        DorterenLogger.setCanLog(true)
        // With logging switched off, the warning, made with a null context, leaves nothing under
        // the tag "Dorteren".
        assertTrue(ShadowLog.getLogsForTag("Dorteren").isEmpty())
        // startsWith leaves room for more text after the class name and message.
        assertTrue(DorterenErrors.getExceptionMessage(IllegalStateException("broken")).startsWith("java.lang.IllegalStateException: broken"))
    }
}
