package com.dorteren.gift.secret.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.view.Display
import android.view.Window
import android.view.WindowManager
import com.dorteren.gift.secret.R

abstract class BaseDialog : Dialog {
    internal lateinit var display: Display

    constructor(context: Context) : super(context, R.style.roundedDialog) {
        display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
    }

    constructor(context: Context, overrideTheme: Boolean) : super(context) {
        display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
    }

    constructor(context: Context, display: Display, theme: Int) : super(context, theme) {
        this.display = display
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set visual properties of the dialog
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The no-title feature is requested before this line because window features can no longer
        // be requested once content has been set.
        setContentView(getResourceView())

        val size = Point()
        display.getSize(size)
        val width = size.x
        val height = size.y

        var layoutParams = window?.attributes

        if (layoutParams != null) {
            if (getTabletWidthRatio() != 1f) {
                // Width changes only when the tablet width ratio is not 1, but the value applied
                // is getWidthRatio(). For example, 1080 px × 0.9 gives 972.
                layoutParams.width = (width.times(getWidthRatio())).toInt()
            }

            if (getTabletHeightRatio() != 1f) {
                // Height follows the same rule. For example, 1920 px × 0.5 gives 960.
                layoutParams.height = (height.times(getHeightRatio())).toInt()
            }
        }
    }

    protected open fun getResourceView(): Int = -1

    /**
     * This configures the width of the dialog
     */
    protected open fun getWidthRatio(): Float = 1.0f

    /**
     * This configures the height of the dialog
     */
    protected open fun getHeightRatio(): Float = 1.0f

    /**
     * When not 1, the width ratio is applied to the dialog
     */
    protected open fun getTabletWidthRatio(): Float = 1.0f

    /**
     * When not 1, the height ratio is applied to the dialog
     */
    protected open fun getTabletHeightRatio(): Float = 1.0f
}
