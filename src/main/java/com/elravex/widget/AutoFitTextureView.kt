package com.elravex.widget

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView
import android.view.View

/**
 * TextureView that shrinks one side so its measured size keeps the ratio set by setAspectRatio.
 */
class AutoFitTextureView : TextureView {

    /**
     * Relative horizontal size of the aspect ratio
     */
    private var mRatioWidth = 0
    /**
     * Relative vertical size of the aspect ratio
     */
    private var mRatioHeight = 0


    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context, attrs, defStyle
    )

    /**
     * Sets the aspect ratio for this view. The size of the view will be measured based on the ratio
     * calculated from the parameters. Note that the actual sizes of parameters don't matter, that
     * is, calling setAspectRatio(2, 3) and setAspectRatio(4, 6) make the same result.
     * @param width Relative horizontal size
     * @param height Relative vertical size
     */
    fun setAspectRatio(width: Int, height: Int) {
        if (width < 0 || height < 0) {
            throw IllegalArgumentException("Size cannot be negative.")
        }
        mRatioWidth = width
        mRatioHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        // A zero in either part means no ratio has been set, so the parent's sizes are used as
        // given.
        if (mRatioWidth == 0 || mRatioHeight == 0) {
            setMeasuredDimension(width, height)
        } else {
            // Integer math: for a 1080x1920 space and ratio 3:4, 1080 < 1920*3/4 = 1440, so the
            // result is 1080x1440, fitting inside the space.
            if (width < height * mRatioWidth / mRatioHeight) {
                setMeasuredDimension(width, width * mRatioHeight / mRatioWidth)
            } else {
                setMeasuredDimension(height * mRatioWidth / mRatioHeight, height)
            }
        }
    }
}
