/*
 * Robolectric tests of DorterenBlurImage using a solid red 20x20 source. One test checks that the
 * radius attribute swaps the picture on draw, and the other that a view without radius or scale
 * draws it unchanged.
 */
package com.elravex.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import com.elravex.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DorterenBlurImageTest {

    private val context = RuntimeEnvironment.getApplication()

    private val source = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

    /**
     * The view is laid out at 20x20 and drawn into a throwaway canvas. Then the bitmap its
     * drawable holds afterwards is returned, so any replacement made while drawing is seen.
     */
    private fun drawn(view: DorterenBlurImage): Bitmap {
        view.layout(0, 0, 20, 20)
        view.draw(Canvas(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)))
        return (view.drawable as BitmapDrawable).bitmap
    }

    // L6. Robolectric runs no RenderScript (its blur leaves the output bitmap blank), so the blurred
    // pixels themselves cannot be checked here: the picture is replaced once by the script's output.
    @Test
    fun radiusAttributeBlursThePictureOnce() {
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.radius, "8").build()
        val view = DorterenBlurImage(context, attrs).apply { setImageBitmap(source) }

        val blurred = drawn(view)
        assertNotSame(source, blurred)
        assertEquals(source.width to source.height, blurred.width to blurred.height)
        assertFalse(blurred.sameAs(source))
        // A second draw returns the same bitmap, which shows the blur ran only on the first draw.
        assertSame(blurred, drawn(view))
    }

    @Test
    fun withoutRadiusOrScaleThePictureStaysAsItIs() {
        // With no attributes, drawing keeps the very same bitmap instance that was set.
        val view = DorterenBlurImage(context).apply { setImageBitmap(source) }
        assertSame(source, drawn(view))
    }
}
