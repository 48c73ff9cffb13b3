/*
 * Robolectric tests for two photo-picking fragments hosted in a plain AppCompatActivity: Picker
 * extends DorterenPhotoFragment and SheetPicker extends DorterenBottomSheetPhotoFragment. Each
 * test adds or shows a fragment, clicks its ImageView, and answers the activity it started for a
 * result through the shadow activity. It then polls with waitFor until onReturnSelectingImage has
 * recorded an outcome. Picker gets its source from its own field, while SheetPicker gets it from
 * the row clicked in the latest alert dialog. Camera and storage permissions are granted before
 * every test.
 */
package com.elravex.fragments

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.elravex.activities.DorterenPhotoActivity
import com.elravex.activities.PickedPhoto.addToMediaStore
import com.elravex.activities.PickedPhoto.assertTurnedAndShown
import com.elravex.activities.PickedPhoto.fromDownloads
import com.elravex.activities.PickedPhoto.mediaStore
import com.elravex.activities.PickedPhoto.notAPicture
import com.elravex.activities.PickedPhoto.turnedJpeg
import com.elravex.activities.PickedPhoto.waitFor
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** The fragments' picking differs from the activity's: see each test. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DorterenPhotoFragmentTest {

    /**
     * The only view is an ImageView, which is also the single image to replace, and the tests
     * click it to start a pick. The source field is returned by useCameraOrGallery and defaults to
     * CHOOSE_PHOTO.
     */
    class Picker : DorterenPhotoFragment() {
        lateinit var image: ImageView
        /**
         * result can still be null after an answer, so returned is what tells "answered with no
         * image" apart from "not answered yet".
         */
        var result: String? = null
        var returned = false
        var source = DorterenPhotoActivity.CHOOSE_PHOTO
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
                ImageView(activity).also { image = it }
        override fun getImagesToReplace() = listOf(image)
        override fun hasCrop(replace: Int) = false
        override fun automaticAttach() = true
        override fun useCameraOrGallery() = source
        override fun onWaitingForImage() {}
        override fun isCustomCamera() = false
        override fun onReturnSelectingImage(image: String?, isUrl: Boolean) {
            result = image
            returned = true
        }
    }

    /**
     * This records outcomes the same way as Picker but has no source override, so the source comes
     * from the dialog row that sheetPick or a test clicks.
     */
    class SheetPicker : DorterenBottomSheetPhotoFragment() {
        lateinit var image: ImageView
        var result: String? = null
        var returned = false
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
                ImageView(activity).also { image = it }
        override fun getImagesToReplace() = listOf(image)
        override fun isCustomCamera() = false
        override fun hasCrop(viewId: Int) = false
        override fun automaticAttach() = true
        override fun onWaitingForImage() {}
        override fun onReturnSelectingImage(image: String?, isUrl: Boolean) {
            result = image
            returned = true
        }
    }

    /**
     * This is one controller per test instance, and each test calls setup() on it exactly once.
     */
    private val host = Robolectric.buildActivity(AppCompatActivity::class.java)

    @Before
    fun grant() {
        // Granting these up front keeps the fragments from stopping at a runtime permission
        // request before they start the pick.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * This takes the intent of the next activity started for a result and replies RESULT_OK with
     * data. If nothing was started, the lookup fails. The default data is a file URI of
     * turnedJpeg(), and an empty Intent carries no URI, as a camera answer does.
     */
    private fun answerWithPhoto(activity: Activity, data: Intent = Intent().setData(Uri.fromFile(turnedJpeg()))) {
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, data)
    }

    /**
     * source is set before the commit so that useCameraOrGallery gives the chosen value from the
     * first callback. commitNow runs onCreateView at once, so image is initialised when this
     * returns.
     */
    private fun addPicker(source: Int): Pair<Activity, Picker> {
        val activity = host.setup().get()
        val picker = Picker().apply { this.source = source }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, picker).commitNow()
        return activity to picker
    }

    /**
     * show() commits asynchronously, so the main looper must be idled before the sheet's view, and
     * with it image, exists.
     */
    private fun showSheetPicker(): Pair<Activity, SheetPicker> {
        val activity = host.setup().get()
        val picker = SheetPicker()
        picker.show(activity.supportFragmentManager, "photo")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return activity to picker
    }

    /**
     * returned is reset so that a second pick in the same test waits for its own answer. The
     * source constant is passed as the dialog row index, so TAKE_PHOTO and CHOOSE_PHOTO double as
     * row positions.
     */
    private fun sheetPick(activity: Activity, picker: SheetPicker, row: Int, data: Intent) {
        picker.returned = false
        picker.image.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row)
        answerWithPhoto(activity, data)
        waitFor { picker.returned }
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

    @Test
    fun fragmentCameraPhotoThatCannotBeReadHandsBackNoImage() {
        // The camera answer carries no data, so the photo comes from the media store, whose only
        // row here is a file that is not a picture.
        mediaStore(notAPicture() to 100L)
        val (activity, picker) = addPicker(DorterenPhotoActivity.TAKE_PHOTO)

        picker.image.performClick()
        answerWithPhoto(activity, Intent())
        waitFor { picker.returned }

        // returned being true while result is null shows the callback ran and handed back no
        // image, rather than never running.
        assertTrue(picker.returned)
        assertNull(picker.result)
    }

    @Test
    fun fragmentDownloadsPickWhoseIdIsNoNumberIsCopiedAndShown() {
        val (activity, picker) = addPicker(DorterenPhotoActivity.CHOOSE_PHOTO)

        picker.image.performClick()
        answerWithPhoto(activity, Intent().setData(fromDownloads()))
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

    // The media store lists its rows by path: the camera's photo is the one added last, not the one listed last.
    @Test
    fun bottomSheetCameraTakesTheNewestPhotoAndHandsBackNoImageForOneThatCannotBeRead() {
        val older = File(RuntimeEnvironment.getApplication().cacheDir, "b-older.jpg")
        older.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // "a-newer" sorts before "b-older", so listing by path puts the row added at 200 first.
        // The row added last (200 beats 100) is therefore not the row listed last.
        mediaStore(older to 100L, turnedJpeg("a-newer.jpg") to 200L)
        val (activity, picker) = showSheetPicker()

        sheetPick(activity, picker, DorterenPhotoActivity.TAKE_PHOTO, Intent())
        assertTurnedAndShown(picker.result, picker.image)

        // At 300 the unreadable file becomes the newest row, so the second camera pick reads it
        // and hands back null.
        addToMediaStore(notAPicture(), 300L)
        sheetPick(activity, picker, DorterenPhotoActivity.TAKE_PHOTO, Intent())
        assertTrue(picker.returned)
        assertNull(picker.result)
    }

    @Test
    fun bottomSheetDownloadsPickWhoseIdIsNoNumberIsCopiedAndShown() {
        val (activity, picker) = showSheetPicker()

        sheetPick(activity, picker, DorterenPhotoActivity.CHOOSE_PHOTO, Intent().setData(fromDownloads()))

        assertTurnedAndShown(picker.result, picker.image)
    }
}
