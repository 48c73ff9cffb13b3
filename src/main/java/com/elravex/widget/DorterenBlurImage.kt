/*
 * An image view that blurs its own drawable when drawn, with radius and scale read from XML
 * attributes. On KitKat and later, onDraw blurs the bitmap synchronously with RenderScript's
 * ScriptIntrinsicBlur. On older versions it hands the bitmap to an AsyncTask that runs
 * DorterenUtilities.stack off the main thread. Both paths reset radius to 1 and scale to 1 after
 * blurring. That reset makes the redraw caused by setImageBitmap return early instead of blurring
 * again.
 */
package com.elravex.widget

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.AsyncTask
import android.os.Build
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.util.AttributeSet
import android.util.Log
import androidx.appcompat.widget.AppCompatImageView
import com.elravex.R
import com.elravex.common.DorterenLogger
import com.elravex.common.DorterenUtilities

@SuppressLint("StaticFieldLeak")
class DorterenBlurImage : AppCompatImageView {

    /**
     * Together with scale, a value of 1 means no blur is applied.
     */
    private var radius = 1
    /**
     * Used only in the skip test in onDraw.
     */
    private var scale = 1f
    /**
     * Set when the async blur finishes, so the pre-KitKat path does not execute the task again.
     */
    private var blured = false

    /**
     * An AsyncTask instance can run only once, which is why onDraw checks blured before calling
     * execute.
     */
    @SuppressLint("StaticFieldLeak")
    internal var getBlurBitmap: AsyncTask<Bitmap, Void, Bitmap> =
        object : AsyncTask<Bitmap, Void, Bitmap>() {

            override fun doInBackground(vararg params: Bitmap): Bitmap {
                try {
                    // If stack returns null, the !! throws and the catch returns the original
                    // bitmap unblurred.
                    return DorterenUtilities.stack(params[0], radius, false)!!
                } catch (e: Exception) {
                    return params[0]
                }

            }

            // The flags are reset before setImageBitmap so that the draw it triggers takes the
            // early return.
            override fun onPostExecute(bitmap: Bitmap) {
                blured = true
                scale = 1f
                radius = 1
                super.onPostExecute(bitmap)
                setImageBitmap(bitmap)
            }
        }

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    @SuppressLint("Recycle")
    private fun init(context: Context, attrs: AttributeSet?) {
        var array: TypedArray? = null

        if (attrs != null) {
            array = context.obtainStyledAttributes(
                attrs,
                R.styleable.DorterenBlurImage
            )
            radius = array.getInt(R.styleable.DorterenBlurImage_radius, 1)
            scale = array.getFloat(R.styleable.DorterenBlurImage_scale, 1f)
        }

        if (array != null) {
            array.recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        DorterenLogger.logDebug(context, "IMG", "OnDraw")
        val draw = drawable

        if (draw != null) {

            // For example, the defaults radius 1 and scale 1 return here, while radius 10 goes on
            // to blur.
            if (scale <= 1 && radius <= 1) {
                return
            } else {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    val bitmap = (draw as BitmapDrawable).bitmap
                    setImageBitmap(createBitmap_ScriptIntrinsicBlur(bitmap, radius.toFloat()))
                    // Resetting after setImageBitmap still comes before the redraw it schedules,
                    // so that redraw returns early.
                    radius = 1
                    scale = 1f
                } else {
                    // Skips the blur until the view has been laid out.
                    if (width == 0 || height == 0) {
                        return
                    }

                    if ((draw as BitmapDrawable).bitmap == null) {
                        return
                    }

                    try {

                        if (!blured) {
                            try {
                                getBlurBitmap.execute(draw.bitmap)
                            } catch (e: Exception) {
                                Log.e("Ex", "Error", e)
                            }

                        }
                    } catch (ex: OutOfMemoryError) {
                        Log.e("Ex", "Error", ex)
                    }
                }
            }
        } else {
            return
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private fun createBitmap_ScriptIntrinsicBlur(src: Bitmap, r: Float): Bitmap {

        var radius = r

        // Radius range (0 < r <= 25)
        if (radius <= 0) {
            // For example, 0 becomes 0.1 and 40 becomes 25.
            radius = 0.1f
        } else if (radius > 25) {
            radius = 25f
        }

        // The output bitmap matches the source size in ARGB_8888, and its allocation receives the
        // blurred pixels.
        val dest = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        val renderScript = RenderScript.create(context)

        val blurInput = Allocation.createFromBitmap(renderScript, src)
        val blurOutput = Allocation.createFromBitmap(renderScript, dest)

        val blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript))
        blurScript.setInput(blurInput)
        blurScript.setRadius(radius) // radius must be 0 < r <= 25
        blurScript.forEach(blurOutput)

        blurOutput.copyTo(dest)
        // Destroyed only after copyTo, since the copy needs the live RenderScript context.
        renderScript.destroy()

        return dest
    }
}
