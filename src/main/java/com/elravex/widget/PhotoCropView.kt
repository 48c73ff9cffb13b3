package com.elravex.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Shows a picture fitted into the view with a crop frame over it. The frame is the largest one of
 * the aspect ratio that fits on the picture, and it can be dragged around on it; bitmap is the part
 * of the picture under the frame.
 */
class PhotoCropView : View {

    /**
     * Width of the frame over its height: 1 is a square, 2 twice as wide as high. 0 or less
     * leaves the frame on the whole picture.
     */
    private var aspectRatio = 1
    private var imageToCrop: Bitmap? = null

    /**
     * Where the picture is drawn, and the frame inside it, both in view coordinates.
     */
    private val imageRect = RectF()
    private val cropRect = RectF()

    private var lastX = 0f
    private var lastY = 0f

    private val imagePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val shadePaint = Paint().apply { color = Color.argb(153, 0, 0, 0) }
    private val framePaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2 * resources.displayMetrics.density
    }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun setAspectRatio(ratio: Int) {
        aspectRatio = ratio
        placeRects()
        invalidate()
    }

    fun setImageToCrop(bitmap: Bitmap?) {
        imageToCrop = bitmap
        placeRects()
        invalidate()
    }

    /**
     * The picture's pixels under the frame, a new bitmap. Before the view is laid out there is no
     * frame yet and the whole picture is returned.
     */
    val bitmap: Bitmap?
        get() {
            val image = imageToCrop ?: return null
            if (imageRect.isEmpty) return image
            val scale = image.width / imageRect.width()
            // scale turns view pixels back into picture pixels: a 2000-px-wide picture drawn 500
            // px wide gives 4. The clamps keep the rectangle inside the picture and at least 1x1
            // despite float rounding.
            val x = ((cropRect.left - imageRect.left) * scale).toInt().coerceIn(0, image.width - 1)
            val y = ((cropRect.top - imageRect.top) * scale).toInt().coerceIn(0, image.height - 1)
            val width = (cropRect.width() * scale).toInt().coerceIn(1, image.width - x)
            val height = (cropRect.height() * scale).toInt().coerceIn(1, image.height - y)
            return Bitmap.createBitmap(image, x, y, width, height)
        }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A new size fits everything again, which also centres the frame again and drops any drag.
        placeRects()
    }

    /**
     * Fits the picture into the view, centred, and centres the largest frame of the ratio on it.
     */
    private fun placeRects() {
        val image = imageToCrop
        if (image == null || width == 0 || height == 0) {
            imageRect.setEmpty()
            cropRect.setEmpty()
            return
        }
        // min keeps the whole picture inside the view. A 2000x1000 picture in a 1000x1000 view
        // gives 0.5, so it is drawn 1000x500 from y 250.
        val scale = Math.min(width.toFloat() / image.width, height.toFloat() / image.height)
        val imageWidth = image.width * scale
        val imageHeight = image.height * scale
        imageRect.set((width - imageWidth) / 2, (height - imageHeight) / 2, (width + imageWidth) / 2, (height + imageHeight) / 2)

        if (aspectRatio <= 0) {
            cropRect.set(imageRect)
            return
        }
        var cropWidth = imageWidth
        // This starts from the full width and, if that is too tall for the ratio, takes the full
        // height instead. A 1000x500 picture with ratio 1 gets 1000 high, which is too tall, so
        // the frame is 500x500.
        var cropHeight = cropWidth / aspectRatio
        if (cropHeight > imageHeight) {
            cropHeight = imageHeight
            cropWidth = cropHeight * aspectRatio
        }
        cropRect.set(imageRect.centerX() - cropWidth / 2, imageRect.centerY() - cropHeight / 2,
            imageRect.centerX() + cropWidth / 2, imageRect.centerY() + cropHeight / 2)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val image = imageToCrop ?: return
        if (imageRect.isEmpty) return
        canvas.drawBitmap(image, null, imageRect, imagePaint)

        // Darkens the picture around the frame: above, below, left and right of it.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, shadePaint)
        canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, shadePaint)
        canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, shadePaint)
        canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, shadePaint)
        canvas.drawRect(cropRect, framePaint)
    }

    /**
     * Dragging moves the frame by the finger's movement, kept on the picture.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With no frame there is nothing to drag, and returning false leaves the touch unconsumed.
        if (cropRect.isEmpty) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                // The step is clamped so no edge of the frame passes the picture's edge.
                val dx = Math.max(imageRect.left - cropRect.left, Math.min(event.x - lastX, imageRect.right - cropRect.right))
                val dy = Math.max(imageRect.top - cropRect.top, Math.min(event.y - lastY, imageRect.bottom - cropRect.bottom))
                cropRect.offset(dx, dy)
                lastX = event.x
                lastY = event.y
                invalidate()
            }
        }
        return true
    }
}
