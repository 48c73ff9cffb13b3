/*
 * Builds an action menu for one row and shows it in a PopupWindow beside that row. init inflates
 * the menu layout into this widget, looks up its labels and separators once and creates the popup
 * around them. showDialogOption then wires each label's click, chooses which labels are shown from
 * the phone and exchange flags, and shows the popup. Some labels ask the activity for a
 * confirmation dialog before their callback runs. When exchanged, the menu is first shown
 * invisibly and measured after layout, then moved up if it reaches too low on the screen.
 */
package com.dorteren.gift.secret

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.dorteren.gift.secret.activities.BaseActivity
import com.dorteren.gift.secret.common.absY
import com.dorteren.gift.secret.dialogs.ActionDialog
import com.dorteren.gift.secret.entities.Person
import java.util.Locale

class PopUpWidget : LinearLayout {

    var rllContainer: LinearLayout? = null
    var viewSeparator: View? = null
    var lblDelete: TextView? = null
    var lblResendEmail: TextView? = null
    var lblResendSMS: TextView? = null
    var lblResult: TextView? = null
    var lblEditPerson: TextView? = null
    var vwSmsSeparator: View? = null
    var vwResultSeparator: View? = null

    var popup: PopupWindow? = null

    /**
     * Each constructor runs init, so every instance has its popup and label references before
     * showDialogOption or the setters are called.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs) {
        init()
    }

    constructor(ctx: Context) : super(ctx) {
        init()
    }


    private fun init() {
        val inflater = LayoutInflater.from(context)
        // Because attachToRoot is true, inflate returns this widget itself, so the popup's content
        // view below is the whole widget.
        val view = inflater.inflate(R.layout.actions_events, this, true)

        popup = PopupWindow(this)
        popup!!.contentView = view
        rllContainer = view.findViewById(R.id.rll_container)
        viewSeparator = view.findViewById(R.id.view)
        lblDelete = view.findViewById(R.id.lbl_delete)
        lblResendEmail = view.findViewById(R.id.lbl_resend)
        lblResendSMS = view.findViewById(R.id.lbl_resend_sms)
        lblResult = view.findViewById(R.id.lbl_result)
        lblEditPerson = view.findViewById(R.id.lbl_edit)
        vwSmsSeparator = view.findViewById(R.id.dividerResendSMS)
        vwResultSeparator = view.findViewById(R.id.dividerResult)

        // Wrap-content sizing plus outside-touchable and focusable settings let a tap outside the
        // menu, or the back key, dismiss it.
        popup!!.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popup!!.width = ViewGroup.LayoutParams.WRAP_CONTENT
        popup!!.isOutsideTouchable = true
        popup!!.isFocusable = true
        popup!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun showDialogOption(
            view: View,
            type: Int,
            hasPhone: Boolean,
            activity: BaseActivity,
            okListener: () -> Unit,
            resendListener: () -> Unit,
            resendSmsListener: () -> Unit,
            editPersonListener: () -> Unit,
            exchanged: Boolean,
            person: Person? = null
    ) {
        // Any exception thrown while wiring or showing is caught and dropped, so the menu may
        // simply not appear. One example is a failed cast when the anchor's parent is not a
        // ViewGroup.
        try {

            // Each call replaces the listeners, so the callbacks always belong to the most recent
            // call.
            lblDelete?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    popup?.dismiss()
                    // okListener runs only from the dialog's first callback, which also dismisses
                    // it. The second callback does nothing.
                    activity.showInfoDialog(ActionDialog.personDelete, {
                        it.dismiss()
                        okListener()
                    }, {})
                }
            })

            lblResendEmail?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    popup?.dismiss()
                    resendListener()
                }
            })

            lblResendSMS?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    popup?.dismiss()
                    activity.showInfoDialog(ActionDialog.resendSms, {
                        it.dismiss()
                        resendSmsListener()
                    }, {})
                }
            })

            lblEditPerson?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    popup?.dismiss()
                    editPersonListener()
                }
            })
            lblResult!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    popup?.dismiss()
                    // Fills the result text with the person's name and recipient fields; with no
                    // person passed, both values are null.
                    activity.showInfoDialog(ActionDialog.result, String.format(Locale.US, activity.getString(R.string.result_string), person?._name, person?._to), {
                        it.dismiss()
                    }, {
                        it.dismiss()
                    })
                }
            })
            // The exchanged check below runs afterwards and hides the SMS label again when not
            // exchanged, so keep this order.
            if (!hasPhone) {
                lblResendSMS?.visibility = View.GONE
                vwSmsSeparator?.visibility = View.GONE
            } else {
                lblResendSMS?.visibility = View.VISIBLE
                vwSmsSeparator?.visibility = View.VISIBLE
            }

            // When not exchanged, only the delete and edit labels keep their visibility, because
            // this method never touches those two.
            if (!exchanged) {

                lblResendEmail?.visibility = View.GONE
                viewSeparator?.visibility = View.GONE
                lblResendSMS?.visibility = View.GONE
                vwSmsSeparator?.visibility = View.GONE
                lblResult?.visibility = View.GONE
                vwResultSeparator?.visibility = View.GONE
            } else {
                lblResendEmail?.visibility = View.VISIBLE
                viewSeparator?.visibility = View.VISIBLE
                lblResult?.visibility = View.VISIBLE
                vwResultSeparator?.visibility = View.VISIBLE
            }

            if (exchanged) {
                // Show hidden first so the label's on-screen position can be measured, then move the popup up if it falls too low
                popup!!.showAsDropDown(view.parent as ViewGroup, (view.parent as ViewGroup).width, -(view.parent as ViewGroup).height)

                popup!!.contentView.visibility = View.INVISIBLE

                // post waits until layout has run, so absY reflects where the delete label
                // actually sits on screen.
                lblDelete!!.post {
                    // Example: on a 1920 px display the limit is 1280. With a 100 px row and a
                    // phone, the menu is raised to y offset −365; without a phone it goes to −200.
                    if (lblDelete!!.absY() > getScreenSize() && hasPhone) {
                        popup!!.dismiss()
                        popup!!.showAsDropDown(view.parent as ViewGroup, (view.parent as ViewGroup).width, -(view.parent as ViewGroup).height * 3 - 65)

                    } else if (lblDelete!!.absY() > getScreenSize()) {
                        popup!!.dismiss()
                        popup!!.showAsDropDown(view.parent as ViewGroup, (view.parent as ViewGroup).width, -(view.parent as ViewGroup).height * 2)
                    } else {
                        popup!!.showAsDropDown(view.parent as ViewGroup, (view.parent as ViewGroup).width, -(view.parent as ViewGroup).height)
                    }
                    // The content was hidden since the first show and becomes visible only once
                    // its final position is known.
                    popup!!.contentView.visibility = View.VISIBLE
                }
            } else
                popup!!.showAsDropDown(view.parent as ViewGroup, (view.parent as ViewGroup).width, -(view.parent as ViewGroup).height)
        } catch (ex: Exception) {
        }


    }

    fun hideDeleteDialog() {
        popup!!.dismiss()
    }

    fun labelText(text: String) {
        lblDelete!!.text = text
    }

    fun labelColor(color: Int) {
        // color is a color resource id, resolved here, whereas backgroundColor takes a ready ARGB
        // value.
        lblDelete!!.setTextColor(resources.getColor(color))
    }

    fun backgroundColor(color: Int) {
        popup!!.setBackgroundDrawable(ColorDrawable(color))
    }

    /**
     * Returns the container's top in window coordinates and prints it to standard output.
     */
    fun getPosition(): Int {
        val location = IntArray(2)
        rllContainer?.getLocationInWindow(location)
        val mYPos = location[1]
        println("Position Y:$mYPos")
        return mYPos
    }

    /**
     * Two thirds of the display height in pixels, used in showDialogOption as the limit for the
     * delete label's position.
     */
    fun getScreenSize() = resources.displayMetrics.heightPixels * 2 / 3

}
