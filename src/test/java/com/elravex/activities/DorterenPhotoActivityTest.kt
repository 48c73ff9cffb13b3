/*
 * Photo-picking checks for the photo activity through the Picker subclass. PickedPhoto makes the
 * inputs: a 40x20 JPEG whose EXIF asks for a 90-degree turn, a file that is no picture, a
 * Downloads document URI and a media store backed by MediaImages. Each test taps the image and
 * picks a chooser row, or answers a permission request. It then delivers an activity result, waits
 * with waitFor until onReturnSelectingImage has run, and checks the Base64 result, the saved file
 * and the shown drawable.
 */
package com.elravex.activities

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Base64
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.io.FileInputStream

/** What the photo picking tests share. */
internal object PickedPhoto {
    /** A 40x20 JPEG whose EXIF says it is to be turned by 90 degrees. */
    fun turnedJpeg(name: String = "picked.jpg"): File {
        // The same name in cacheDir, so each call overwrites the file from the call before.
        val file = File(RuntimeEnvironment.getApplication().cacheDir, name)
        file.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The pixels stay 40x20; only the orientation tag says the picture must be turned.
        // saveAttributes rewrites the file with that tag.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
        return file
    }

    /** A picked file that is no picture. */
    fun notAPicture() = File(RuntimeEnvironment.getApplication().cacheDir, "notes.jpg").apply { writeText("not a picture") }

    /** The turned JPEG picked from Downloads on newer Androids, whose document ids are not numbers. */
    fun fromDownloads(): Uri {
        val authority = "com.android.providers.downloads.documents"
        val app = RuntimeEnvironment.getApplication()
        // Registers a provider answering the documents interface under this authority, so package
        // manager lookups for document providers find it.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(DocumentsContract.PROVIDER_INTERFACE),
                ResolveInfo().apply { providerInfo = ProviderInfo().apply { this.authority = authority } })
        // The id "msf:12" is not a plain number, so code that parses the document id as a long
        // cannot use it.
        val uri = DocumentsContract.buildDocumentUri(authority, "msf:12")
        // Reading the URI through the content resolver yields a fresh turned JPEG.
        shadowOf(app.contentResolver).registerInputStream(uri, FileInputStream(turnedJpeg()))
        return uri
    }

    /** Sets up the media store (see [MediaImages]) with these pictures, each with the second it was added. */
    fun mediaStore(vararg pictures: Pair<File, Long>) {
        // Registers MediaImages under MediaStore.AUTHORITY, so media store queries and inserts
        // through the content resolver reach it.
        Robolectric.setupContentProvider(MediaImages::class.java, MediaStore.AUTHORITY)
        pictures.forEach { addToMediaStore(it.first, it.second) }
    }

    fun addToMediaStore(picture: File, added: Long) {
        // Stores the file path and the second it was added; insert answers with the new row's URI.
        RuntimeEnvironment.getApplication().contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ContentValues().apply { put(MediaStore.Images.Media.DATA, picture.path); put(MediaStore.Images.Media.DATE_ADDED, added) })
    }

    /** Runs the main looper until done, while the AsyncTask and Luban threads work (at most 10 s). */
    fun waitFor(done: () -> Boolean) {
        // The deadline is 10 s from now. If it passes, the loop just ends and the caller's
        // assertions fail instead of hanging.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep lets background threads make progress between idles of the main
            // looper, where their results are delivered.
            Thread.sleep(10)
        }
    }

    /** The Base64 handed back is the picture turned upright (20x40), and the tapped view shows it. */
    fun assertTurnedAndShown(base64: String?, view: ImageView) {
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        val picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // 20x40 is the 40x20 source with its sides swapped by the 90-degree turn.
        assertEquals(20 to 40, picture.width to picture.height)
        val shown = (view.drawable as BitmapDrawable).bitmap
        // Only portrait shape is checked for the shown bitmap, since its exact size may differ
        // from the handed-back picture.
        assertTrue(shown.height > shown.width)
    }
}

/** A media store that lists its rows by path unless asked for another order, as an index may list them. */
class MediaImages : ContentProvider() {
    /**
     * An in-memory database, new for each provider instance, so no rows carry over between tests.
     */
    private val db = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, description TEXT, date_added INTEGER)")
    }

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
            db.query("images", projection, selection, args, null, null, sortOrder ?: "_data")
    /**
     * The returned URI ends in the new row id from SQLite.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert("images", null, values))
    override fun getType(uri: Uri): String? = null
    /**
     * Delete and update change nothing and report zero rows.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DorterenPhotoActivityTest {

    /**
     * Records what the activity hands back. returned tells "handed back null" apart from "not
     * handed back yet", and custom switches isCustomCamera.
     */
    class Picker : DorterenPhotoActivity() {
        lateinit var image: ImageView
        var result: String? = null
        var returned = false
        var custom = false

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Id 7 is the one hasCrop accepts, and the recreate test expects the saved path to end
            // in it.
            image = ImageView(this).apply { id = 7 }
            setContentView(image)
        }

        override val cameraIcon = android.R.drawable.ic_menu_camera
        override val cameraString = "Camera"
        override val albumIcon = android.R.drawable.ic_menu_gallery
        override val albumString = "Album"
        override fun automaticAttach() = true
        /**
         * The image is the only view listed, and tapping it opens the chooser in these tests.
         */
        override val imagesToReplace get() = listOf(image)
        override fun hasCrop(viewId: Int) = viewId == 7
        override val isCustomCamera get() = custom
        override fun onWaitingForImage() {}
        override fun onReturnSelectingImage(image: String?, isUrl: Boolean) {
            result = image
            returned = true
        }
    }

    /**
     * The three permissions the chooser waits for.
     */
    private val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)

    // L4
    @Test
    fun albumPhotoIsSavedTurnedCompressedShownAndHandedBack() {
        // Granting up front makes the tap open the chooser at once instead of requesting
        // permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        val activity = Robolectric.buildActivity(Picker::class.java).setup().get()

        activity.image.performClick()
        // The chooser's rows are picked by index, using CHOOSE_PHOTO as the row of the album
        // entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(DorterenPhotoActivity.CHOOSE_PHOTO)
        val chooser = shadowOf(activity).nextStartedActivityForResult
        // The album request goes out as a chooser wrapping a GET_CONTENT intent.
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)

        // receiveResult answers the request that started the chooser intent, with the turned JPEG
        // as the picked data.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(PickedPhoto.turnedJpeg())))
        PickedPhoto.waitFor { activity.result != null }

        // filePath names the copy the activity saved, and it is not empty.
        assertTrue(File(activity.filePath!!).length() > 0)
        PickedPhoto.assertTurnedAndShown(activity.result, activity.image)
    }

    private fun pick(activity: Picker, row: Int, data: Intent) {
        // Reset first, so waitFor waits for this pick's callback and not one left from an earlier
        // pick.
        activity.returned = false
        activity.image.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
        PickedPhoto.waitFor { activity.returned }
    }

    @Test
    fun albumPickThatIsNoPictureHandsBackNoImageNotTheOneBefore() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        val activity = Robolectric.buildActivity(Picker::class.java).setup().get()

        pick(activity, DorterenPhotoActivity.CHOOSE_PHOTO, Intent().setData(Uri.fromFile(PickedPhoto.turnedJpeg())))
        pick(activity, DorterenPhotoActivity.CHOOSE_PHOTO, Intent().setData(Uri.fromFile(PickedPhoto.notAPicture())))

        assertTrue(activity.returned)
        // Null, not the Base64 of the first pick: a failed pick must not hand back the picture
        // from before.
        assertNull(activity.result)
    }

    @Test
    fun systemCameraPhotoThatCannotBeReadHandsBackNoImage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        // The media store's only row is the non-picture, added at second 100.
        PickedPhoto.mediaStore(PickedPhoto.notAPicture() to 100L)
        val activity = Robolectric.buildActivity(Picker::class.java).setup().get()

        // An empty Intent carries no data URI for the camera result.
        pick(activity, DorterenPhotoActivity.TAKE_PHOTO, Intent())

        assertTrue(activity.returned)
        assertNull(activity.result)
    }

    @Test
    fun downloadsPickWhoseIdIsNoNumberIsCopiedAndHandedBack() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        val activity = Robolectric.buildActivity(Picker::class.java).setup().get()

        // The Downloads URI has no file path and no numeric id, yet the picture still arrives
        // turned and shown.
        pick(activity, DorterenPhotoActivity.CHOOSE_PHOTO, Intent().setData(PickedPhoto.fromDownloads()))

        PickedPhoto.assertTurnedAndShown(activity.result, activity.image)
    }

    @Test
    fun screenRecreatedWhileTheAlbumIsOpenShowsThePhotoInTheTappedView() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        val controller = Robolectric.buildActivity(Picker::class.java).setup()
        controller.get().image.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(DorterenPhotoActivity.CHOOSE_PHOTO)

        // Recreating gives a new Picker, whose fields start unset.
        val activity = controller.recreate().get()
        // Delivered straight to the new instance with the CHOOSE_PHOTO request code.
        shadowOf(activity).callOnActivityResult(DorterenPhotoActivity.CHOOSE_PHOTO, Activity.RESULT_OK,
                Intent().setData(Uri.fromFile(PickedPhoto.turnedJpeg())))
        PickedPhoto.waitFor { activity.returned }

        // The path ends in the tapped view's id, 7, which survived the recreate.
        assertTrue(activity.filePath!!.endsWith("/7"))
        PickedPhoto.assertTurnedAndShown(activity.result, activity.image)
    }

    @Test
    fun chooserWaitsForEveryPermissionAndItsCameraRowOpensTheCustomCamera() {
        // No permissions are granted here, so the tap must ask for them.
        val activity = Robolectric.buildActivity(Picker::class.java).setup().get()
        activity.custom = true
        activity.image.tag = "front"

        activity.image.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(permissions.toSet(), request.requestedPermissions.toSet())
        val granted = PackageManager.PERMISSION_GRANTED
        // One denial out of three is enough to keep the chooser from opening.
        activity.onRequestPermissionsResult(request.requestCode, permissions, intArrayOf(granted, PackageManager.PERMISSION_DENIED, granted))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        activity.onRequestPermissionsResult(request.requestCode, permissions, intArrayOf(granted, granted, granted))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(DorterenPhotoActivity.TAKE_PHOTO)
        // With isCustomCamera true, the camera row starts the app's own camera activity. The
        // intent carries canCrop and the view's tag as tagSelection.
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(DorterenCameraActivity::class.java.name, camera.component!!.className)
        assertTrue(camera.getBooleanExtra("canCrop", false))
        assertEquals("front", camera.getStringExtra("tagSelection"))
    }
}
