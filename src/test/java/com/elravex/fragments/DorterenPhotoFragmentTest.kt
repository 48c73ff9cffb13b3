package com.elravex.fragments

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.elravex.activities.DorterenPhotoActivity
import com.elravex.activities.PickedPhoto.assertTurnedAndShown
import com.elravex.activities.PickedPhoto.turnedJpeg
import com.elravex.activities.PickedPhoto.waitFor
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/** The fragments' picking differs from the activity's: see each test. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DorterenPhotoFragmentTest {

    class Picker : DorterenPhotoFragment() {
        lateinit var image: ImageView
        var result: String? = null
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
                ImageView(activity).also { image = it }
        override fun getImagesToReplace() = listOf(image)
        override fun hasCrop(replace: Int) = false
        override fun automaticAttach() = true
        override fun useCameraOrGallery() = DorterenPhotoActivity.CHOOSE_PHOTO
        override fun onWaitingForImage() {}
        override fun isCustomCamera() = false
        override fun onReturnSelectingImage(image: String?, isUrl: Boolean) {
            result = image
        }
    }

    class SheetPicker : DorterenBottomSheetPhotoFragment() {
        lateinit var image: ImageView
        var result: String? = null
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
                ImageView(activity).also { image = it }
        override fun getImagesToReplace() = listOf(image)
        override fun isCustomCamera() = false
        override fun hasCrop(viewId: Int) = false
        override fun automaticAttach() = true
        override fun onWaitingForImage() {}
        override fun onReturnSelectingImage(image: String?, isUrl: Boolean) {
            result = image
        }
    }

    private val host = Robolectric.buildActivity(AppCompatActivity::class.java)

    @Before
    fun grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun answerWithPhoto(activity: Activity) {
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(turnedJpeg())))
    }

    // useCameraOrGallery() other than 2 skips the chooser; the fragment turns the photo by its own EXIF reading.
    @Test
    fun fragmentSetToTheAlbumOpensItAtOnceAndShowsTheTurnedPhoto() {
        val activity = host.setup().get()
        val picker = Picker()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, picker).commitNow()

        picker.image.performClick()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        answerWithPhoto(activity)
        waitFor { picker.result != null }

        assertTurnedAndShown(picker.result, picker.image)
    }

    // The bottom sheet hands back and shows what it saved, with no Luban step.
    @Test
    fun bottomSheetShowsAndHandsBackTheSavedTurnedPhoto() {
        val activity = host.setup().get()
        val picker = SheetPicker()
        picker.show(activity.supportFragmentManager, "photo")
        shadowOf(android.os.Looper.getMainLooper()).idle()

        picker.image.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(DorterenPhotoActivity.CHOOSE_PHOTO)
        answerWithPhoto(activity)
        waitFor { picker.result != null }

        assertTurnedAndShown(picker.result, picker.image)
    }
}
