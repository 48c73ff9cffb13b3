/*
 * Lets a subclass attach a photo to a tapped image view. A tap asks for camera and storage
 * permissions, then shows a camera-or-album dialog and starts a camera or picker activity. An
 * AsyncTask handles the result off the main thread: it finds a file path, writes the image as JPEG
 * into external storage, applies the EXIF orientation through DorterenUtilities.rotateBitmap, and
 * sets fileBase64. Back on the main thread, Luban compresses the saved file and the base64 text
 * goes to onReturnSelectingImage; when automaticAttach is true it is also drawn into the tapped
 * view. actualClicked, actualImageId, actualImageGuid, filePath and fileBase64 carry state between
 * these steps, and taps are only heard once init has run, which onStart does.
 */
package com.elravex.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.CursorLoader
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.TextView

import com.elravex.R
import com.elravex.activities.DorterenCameraActivity
import com.elravex.activities.DorterenPhotoActivity
import com.elravex.common.DorterenHelper
import com.elravex.common.DorterenLogger
import com.elravex.common.DorterenUtilities
import com.elravex.interfaces.DorterenPermissionListener

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import me.shaohui.advancedluban.Luban
import me.shaohui.advancedluban.OnCompressListener

/**
 * Subclasses supply the views to watch through getImagesToReplace and receive results through
 * onReturnSelectingImage. The fragment passes itself as the listener for its own permission
 * request.
 */
abstract class DorterenPhotoFragment : DorterenFragmentV4(), DorterenPermissionListener {

    /**
     * The row labels for the choice dialog come from one of these two arrays, chosen by
     * getStringBasedInDeletion through canDelete.
     */
    open fun getArrayPhotoSelection(): Int = R.array.array_photo_selection
    open fun getArrayPhotoSelectionDeletion(): Int = R.array.array_photo_selection_deletion
    open fun getSelectOptionTitle(): Int = R.string.select_an_option
    /**
     * A null list leaves init with nothing to register, so no tap starts the flow.
     */
    abstract fun getImagesToReplace(): List<ImageView>?
    abstract fun hasCrop(replace: Int): Boolean
    /**
     * Written on the AsyncTask thread with the path saveImage returns, and read in onPostExecute
     * to find the file to compress.
     */
    var filePath: String? = null
    /**
     * Holds either the base64 text of the saved JPEG or, when the source path passes isValidUrl,
     * that URL itself. saveImage sets it, doInBackground returns it, and the compress callbacks
     * overwrite it.
     */
    var fileBase64: String? = null
    /**
     * When true, the result is decoded and drawn into actualClicked before onReturnSelectingImage
     * is called.
     */
    abstract fun automaticAttach(): Boolean
    /**
     * Receives null with isUrl false when nothing was produced; isUrl is true only when fileBase64
     * passes isValidUrl.
     */
    open fun onReturnSelectingImage(image: String?, isUrl: Boolean){

    }
    /**
     * A value of 2 shows the choice dialog; any other value goes straight to toActivity, where 0
     * opens the camera and 1 the picker.
     */
    open fun useCameraOrGallery(): Int = 2
    var canDelete = false
    open fun getCancelButton(): Int = R.string.cancel

    /**
     * Kept so that permissionAccepted and permissionDenied can dismiss a dialog that is still on
     * screen.
     */
    var alertDialog: AlertDialog? = null

    /**
     * Read by initPhoto when it builds the dialog; setting canDelete to true switches to the
     * deletion array.
     */
    private fun getStringBasedInDeletion(): Int {
        return if (!canDelete) getArrayPhotoSelection() else getArrayPhotoSelectionDeletion()
    }

    /**
     * Called on the main thread for each RESULT_OK result, before the background work starts.
     */
    abstract fun onWaitingForImage()

    /**
     * Makes each tap on these views run callOptions. Because onStart calls this, the listeners are
     * set again on every start, and setting the same listener replaces the old one.
     */
    protected fun init() {
        if (getImagesToReplace() != null) {
            for (image in getImagesToReplace()!!) {
                image.setOnClickListener(callOptions)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        init()
    }

    // A fragment recreated while the camera or album is open gets back the tapped view and its ids.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("actualImageId", actualImageId)
        outState.putString("actualImageGuid", actualImageGuid)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState ?: return
        actualImageId = savedInstanceState.getInt("actualImageId")
        actualImageGuid = savedInstanceState.getString("actualImageGuid", "")
        // If no view has the saved id, actualClicked keeps its value; if it was never set, reading
        // it later throws, since it is lateinit.
        view?.findViewById<View>(actualImageId)?.let { actualClicked = it }
    }

    /**
     * Custom camera path. The crop flag, crop ratio, tag and vehicleType travel as extras, and the
     * result returns to onActivityResult under TAKE_PHOTO, where the "filePath" extra is read.
     */
    private fun initCamera() {
        val intent = Intent(activity, DorterenCameraActivity::class.java)
        intent.putExtra("canCrop", hasCrop(actualImageId))
        intent.putExtra("cropRatio", getCropRatio(actualImageId))
        intent.putExtra("tagSelection", actualImageGuid)
        intent.putExtra("vehicleType", vehicleType)
        startActivityForResult(intent, DorterenPhotoActivity.TAKE_PHOTO)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults array, which is what a cancelled request delivers, counts as
        // denied.
        var isPermitted = grantResults.isNotEmpty()
        // One denied permission among the three is enough: for example, [GRANTED, DENIED, GRANTED]
        // leads to permissionDenied.
        for (grant in grantResults) {
            if (grant != PackageManager.PERMISSION_GRANTED) {
                isPermitted = false
                break
            }
        }
        if (isPermitted) {
            permissionAccepted()
        } else {
            permissionDenied()
        }
    }

    /**
     * Sets the target view, guid and vehicleType without asking for permission or opening
     * anything, and leaves actualImageId unchanged. The guid then names the file that saveImage
     * writes for system camera and album results.
     */
    fun callOptionsForId(id: String, type: String, view: View) {
        actualClicked = view
        actualImageGuid = id
        vehicleType = type
    }

    fun getCropRatio(): Int = 0

    /**
     * Returns 0 for every view; initCamera sends this value as the cropRatio extra.
     */
    fun getCropRatio(replace: Int): Int = 0

    abstract fun isCustomCamera(): Boolean

    /**
     * Sent to the custom camera as an extra, and changed only by callOptionsForId.
     */
    var vehicleType: String = "car"

    /**
     * Set to TAKE_PHOTO or CHOOSE_PHOTO by cameraListener and galleryListener.
     */
    var selected = TAKE_PHOTO

    /**
     * Used as the name of the saved file for system camera and album results; callOptions sets it
     * to the tapped view's id as text.
     */
    var actualImageGuid: String = ""

    /**
     * Resource id of the tapped view. It is saved across recreation and passed to hasCrop and
     * getCropRatio.
     */
    var actualImageId: Int = 0

    @SuppressLint("StaticFieldLeak")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK are ignored: onWaitingForImage is not called and no image
        // is returned.
        if (resultCode == Activity.RESULT_OK) {
            onWaitingForImage()

            // The decode and file work runs off the main thread. requestCode and data go in as
            // execute arguments and are unpacked by index in doInBackground.
            object : AsyncTask<Any, Void, Any>() {
                override fun doInBackground(vararg params: Any?): Any? {
                    val requestCodeAsync = params[0] as Int
                    val dataAsync = params[1] as Intent?

                    if (requestCodeAsync == TAKE_PHOTO) {
                        // The MediaStore DATA column holds the file path of each image row.
                        val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
                        val contentResolver = activity?.contentResolver ?: return null
                        val cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filePathColumn, null, null, MediaStore.Images.Media.DATE_ADDED) ?: return null
                        // Takes the last row of the MediaStore query, sorted by the date added, as
                        // the photo just taken. The row inserted in toActivity for EXTRA_OUTPUT is
                        // part of that table. An empty table gives no image.
                        val hasPhoto = cursor.moveToLast()

                        val columnIndex = cursor.getColumnIndex(filePathColumn[0])

                        // A custom camera reports its own file in the "filePath" extra, and the
                        // copy is always named image1.jpg. For the system camera, the newest
                        // MediaStore row is copied under actualImageGuid.
                        if (isCustomCamera()) {
                            filePath = saveImage(dataAsync?.getStringExtra("filePath"), "image1.jpg")
                        }else {
                            filePath = saveImage(if (hasPhoto) cursor.getString(columnIndex) else null, actualImageGuid)
                        }

                        DorterenLogger.logDebug(activity, "Image file path", filePath!!)
                        cursor.close()
                    } else if (requestCodeAsync == CHOOSE_PHOTO) {
                        // Resolves the picked Uri to a file path when its provider exposes one.
                        var dataPath = getDataPath(dataAsync?.data)
                        // When no path comes back, the picked stream is copied to tmp_image.jpg in
                        // external storage and that copy is decoded. Any exception, including a
                        // stream that is not a FileInputStream, leaves dataPath empty.
                        if (dataPath == null || dataPath.isEmpty()) {
                            try {
                                val inputStream = activity?.contentResolver?.openInputStream(dataAsync!!.data!!) as FileInputStream
                                dataPath = String.format("%s/tmp_image.jpg", Environment.getExternalStorageDirectory())
                                DorterenUtilities.saveFile(inputStream, dataPath)
                            } catch (ex: Exception) {
                                DorterenLogger.logError(ex)
                                dataPath = ""
                            }
                        }

                        // saveImage sets fileBase64 as it runs; its return value is the path of
                        // the written file.
                        filePath = saveImage(dataPath, actualImageGuid)
                    }

                    // TAKE_PHOTO and CHOOSE_PHOTO enter this block only when fileBase64 is non-null.
                    if ((requestCodeAsync == TAKE_PHOTO || requestCodeAsync == CHOOSE_PHOTO) && fileBase64 != null) {
                        DorterenLogger.logDebug(activity, "File path", filePath!!)
                        // Removes every newline and backslash so the base64 text becomes one
                        // unbroken line; a URL is left as it is.
                        if (!DorterenUtilities.isValidUrl(fileBase64)) {
                            fileBase64 = fileBase64!!.replace("\n".toRegex(), "").replace("\\", "")
                        }
                    }

                    return fileBase64
                }

                override fun onPostExecute(result: Any?) {
                    // A null result (no media cursor, or nothing saved) hands back no image.
                    fileBase64 = result?.toString()
                    if (fileBase64 == null) return onReturnSelectingImage(null, false)
                    val file = File(filePath)
                    // Integer division logs whole kilobytes: for example, 2,560,000 bytes logs
                    // 2500.
                    Log.e("IMAGE-SIZE-", "KB:" + file.length() / 1024)
                    // Luban compresses the saved file at THIRD_GEAR. The final base64 reaches
                    // onReturnSelectingImage only from its callbacks, so the subclass hears back
                    // after onPostExecute has returned.
                    Luban.compress(activity, file)
                        .putGear(Luban.THIRD_GEAR)
                        .launch(object : OnCompressListener {
                            override fun onStart() {}

                            override fun onSuccess(file: File?) {
                                // On success the base64 is rebuilt from the compressed file,
                                // replacing the text saveImage made.
                                fileBase64 = DorterenUtilities.convertToBase64(file!!)
                                Log.e("IMAGE-SIZE-COMPRESSED", "KB:" + file.length() / 1024)
                                if (!DorterenUtilities.isValidUrl(fileBase64)) {
                                    if (automaticAttach()) {
                                        // Decodes the base64 text back into bytes and a Bitmap,
                                        // scales it through getResizedBitmap and shows it in the
                                        // tapped view. An OutOfMemoryError retries with the
                                        // smaller 0.55 factors.
                                        try {
                                            (actualClicked as ImageView).setImageBitmap(getResizedBitmap(BitmapFactory.decodeByteArray(Base64.decode(fileBase64, Base64.DEFAULT), 0, Base64.decode(fileBase64, Base64.DEFAULT).size), 0.95f, 0.95f))
                                        } catch (error: OutOfMemoryError) {
                                            (actualClicked as ImageView).setImageBitmap(getResizedBitmap(BitmapFactory.decodeByteArray(Base64.decode(fileBase64, Base64.DEFAULT), 0, Base64.decode(fileBase64, Base64.DEFAULT).size), 0.55f, 0.55f))
                                        }

                                        // Whether the image was attached or not, the subclass gets
                                        // the same base64 text with isUrl false.
                                        onReturnSelectingImage(fileBase64, false)
                                    } else {
                                        onReturnSelectingImage(fileBase64, false)
                                    }
                                } else {
                                    onReturnSelectingImage(fileBase64, true)
                                }
                            }

                            // On failure the uncompressed base64 from saveImage is used, with the
                            // same attach and return rules as onSuccess.
                            override fun onError(e: Throwable?) {
                                if (!DorterenUtilities.isValidUrl(fileBase64)) {
                                    if (automaticAttach()) {
                                        try {
                                            (actualClicked as ImageView).setImageBitmap(getResizedBitmap(BitmapFactory.decodeByteArray(Base64.decode(fileBase64, Base64.DEFAULT), 0, Base64.decode(fileBase64, Base64.DEFAULT).size), 0.95f, 0.95f))
                                        } catch (error: OutOfMemoryError) {
                                            (actualClicked as ImageView).setImageBitmap(getResizedBitmap(BitmapFactory.decodeByteArray(Base64.decode(fileBase64, Base64.DEFAULT), 0, Base64.decode(fileBase64, Base64.DEFAULT).size), 0.55f, 0.55f))
                                        }
                                        onReturnSelectingImage(fileBase64, false)
                                    } else {
                                        onReturnSelectingImage(fileBase64, false)
                                    }
                                } else {
                                    onReturnSelectingImage(fileBase64, true)
                                }
                            }
                        })
                }
            }.execute(requestCode, data)
        }
    }

    /**
     * Dismisses any open dialog before initPhoto opens the next step.
     */
    override fun permissionAccepted() {
        if (alertDialog != null) {
            alertDialog!!.dismiss()
        }
        initPhoto()
    }

    /**
     * A denial only dismisses the dialog; nothing is reported to the subclass.
     */
    override fun permissionDenied() {
        if (alertDialog != null) {
            alertDialog!!.dismiss()
        }
    }

    /**
     * Requests camera and both storage permissions together under REQUEST_CAMERA_AND_DOCUMENTS.
     * The outcome reaches permissionAccepted or permissionDenied through
     * onRequestPermissionsResult.
     */
    private fun requestPermission() {
        DorterenHelper.requestPermission(this, arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_CAMERA_AND_DOCUMENTS, this)
    }

    /**
     * Set on every tap through callOptions. It must be an ImageView when automaticAttach is true,
     * because the results are cast to ImageView before drawing.
     */
    lateinit var actualClicked: View

    /**
     * The id is stored both as an Int, for hasCrop and saved state, and as text for the file name:
     * for example, id 2131230845 names the saved file "2131230845" in external storage.
     */
    var callOptions = View.OnClickListener { view ->
        actualClicked = view
        actualImageId = view.id
        actualImageGuid = view.id.toString()
        requestPermission()
    }

    /**
     * Records the choice and asks for permissions again; initPhoto runs once they are granted.
     */
    var cameraListener = View.OnClickListener {
        selected = TAKE_PHOTO
        requestPermission()
    }

    var galleryListener = View.OnClickListener {
        selected = CHOOSE_PHOTO
        requestPermission()
    }

    /**
     * These defaults give empty row labels and an icon of 0, which sets no drawable in
     * configDialog.
     */
    open fun getCameraString(): String {
        return ""
    }

    open fun getAlbumString(): String {
        return ""
    }

    open fun getCameraIcon(): Int {
        return 0
    }

    open fun getAlbumIcon(): Int {
        return 0
    }

    fun useDefaultDialog(): Boolean = true

    /**
     * In the dialog, the position of the tapped row goes to toActivity, so row 0 opens the camera
     * and row 1 the picker.
     */
    fun initPhoto() {
        if (useCameraOrGallery() == 2) {
            val options = resources.getStringArray(getStringBasedInDeletion())
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(getString(getSelectOptionTitle()))

            builder.setNegativeButton(getString(getCancelButton())) { dialog, _ -> dialog.cancel() }

            builder.setItems(options) { dialog, item ->
                dialog.dismiss()
                toActivity(item)
            }
            builder.setAdapter(configDialog()) { dialog, which ->
                dialog.dismiss()
                toActivity(which)
            }

            alertDialog = builder.create()

            // The cancel button is restyled only once the dialog is shown, because getButton
            // returns null before then.
            alertDialog?.setOnShowListener { dialog ->
                alertDialog?.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(Color.argb(255, 208, 1, 27))
                alertDialog?.getButton(DialogInterface.BUTTON_NEGATIVE)?.isAllCaps = false
            }

            // Touching outside the dialog cancels it without calling toActivity.
            alertDialog?.setCanceledOnTouchOutside(true)

            alertDialog?.show()
        } else {
            toActivity(useCameraOrGallery())
        }
    }

    /**
     * Builds two rows, camera then album, whose positions match TAKE_PHOTO 0 and CHOOSE_PHOTO 1.
     */
    fun configDialog(): ListAdapter {
        val options = arrayOf(Item(getCameraString(), getCameraIcon()), Item(getAlbumString(), getAlbumIcon()))

        return object : ArrayAdapter<Item>(activity!!, android.R.layout.select_dialog_item, android.R.id.text1, options) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                val textView = view.findViewById<TextView>(android.R.id.text1)
                // Places the icon to the left of the label; the !! cannot fail here, since
                // getCameraIcon and getAlbumIcon return a non-null Int.
                textView.setCompoundDrawablesWithIntrinsicBounds(options[position].icon!!, 0, 0, 0)
                val dip = 24f
                // Converts 24 dp to pixels, rounded to the nearest whole pixel: for example,
                // density 2.0 gives 48.5, which becomes 48.
                val px = (dip * resources.displayMetrics.density + 0.5f).toInt()
                textView.compoundDrawablePadding = px
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                return view
            }
        }
    }

    override fun useMaterialDialogTheme(): Boolean = false

    /**
     * ArrayAdapter shows toString in text1, so the row label is text.
     */
    class Item(val text: String, val icon: Int?) {

        override fun toString(): String {
            return text
        }
    }

    /**
     * Any item other than TAKE_PHOTO or CHOOSE_PHOTO does nothing.
     */
    private fun toActivity(item: Int) {
        if (item == TAKE_PHOTO) {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // Inserts an empty MediaStore row for the camera to write into; this row is later the
            // newest one read back in onActivityResult. The insert happens before the custom
            // camera check, so it happens on both paths.
            val values = ContentValues()
            values.put(MediaStore.Images.Media.TITLE, "")
            values.put(MediaStore.Images.Media.DESCRIPTION, "")
            val imageUri = activity?.contentResolver?.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            if (isCustomCamera()) {
                initCamera()
            } else {
                startActivityForResult(intent, TAKE_PHOTO)
            }
        }else {
            if (item == CHOOSE_PHOTO) {
                val intent = Intent()
                intent.type = "image/*"
                intent.action = Intent.ACTION_GET_CONTENT
                // Accepts any image type through the system chooser; the result arrives as
                // CHOOSE_PHOTO.
                startActivityForResult(Intent.createChooser(intent, "") , CHOOSE_PHOTO)
            }
        }
    }

    /**
     * The input bitmap is recycled, so callers must use only the returned bitmap.
     */
    fun getResizedBitmap(bitmap: Bitmap, newHeight: Float, newWidth: Float): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val scaleWidth = newHeight * newHeight
        val scaleHeight = newWidth * newWidth
        val matrix = Matrix()
        matrix.postScale(scaleWidth, scaleHeight)
        val resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false)
        bitmap.recycle()
        return resizedBitmap
    }

    /**
     * Returns the input untouched when it passes isValidUrl. Otherwise it decodes the file,
     * applies the EXIF orientation, writes a JPEG and returns the written path, or "" when
     * decoding or writing fails.
     */
    fun saveImage(filepath: String?, newName: String?): String? {
        var bm: Bitmap? = null
        var stream: ByteArrayOutputStream? = null
        // A null or unreadable path leaves ei null, which counts as ORIENTATION_NORMAL.
        val ei: ExifInterface? = try { ExifInterface(filepath!!) } catch (e: Exception) { null }
        val orientation = ei?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) ?: ExifInterface.ORIENTATION_NORMAL
        val bitmapOptions = BitmapFactory.Options()

        if (DorterenUtilities.isValidUrl(filepath)) {
            fileBase64 = filepath
            return filepath
        } else {
            // Cleared first so that a failed save cannot pass on the previous image's base64.
            fileBase64 = null
            try {
                val originalBitmap = BitmapFactory.decodeFile(filepath, bitmapOptions)
                // A path that does not decode gives "" and no image.
                bm = DorterenUtilities.rotateBitmap(originalBitmap, orientation) ?: return ""
                stream = ByteArrayOutputStream()
                // The first attempt compresses at JPEG quality 30 out of 100.
                bm!!.compress(Bitmap.CompressFormat.JPEG, 30, stream)
                bm.recycle()
            } catch (error: OutOfMemoryError) {
                try {
                    val originalBitmap = BitmapFactory.decodeFile(filepath)
                    bm = DorterenUtilities.rotateBitmap(originalBitmap, orientation)
                    stream = ByteArrayOutputStream()
                    bm!!.compress(Bitmap.CompressFormat.JPEG, 30, stream)
                } catch (error: OutOfMemoryError) {
                    val options = BitmapFactory.Options()
                    // inSampleSize 8 decodes one pixel in eight along each side, so 4000x3000
                    // becomes 500x375. Each deeper fallback uses a smaller sample size and JPEG
                    // quality 50.
                    options.inSampleSize = 8
                    val originalBitmap = BitmapFactory.decodeFile(filepath, options)
                    bm = DorterenUtilities.rotateBitmap(originalBitmap, orientation)
                    stream = ByteArrayOutputStream()
                    bm!!.compress(Bitmap.CompressFormat.JPEG, 50, stream)
                    bm.recycle()
                    try {
                        val originalBitmapTwo = BitmapFactory.decodeFile(filepath)
                        bm = DorterenUtilities.rotateBitmap(originalBitmapTwo, orientation)
                    } catch (error: OutOfMemoryError) {
                        try {
                            val options = BitmapFactory.Options()
                            options.inSampleSize = 7
                            val originalBitmap = BitmapFactory.decodeFile(filepath, options)
                            bm = DorterenUtilities.rotateBitmap(originalBitmap, orientation)
                            stream = ByteArrayOutputStream()
                            bm!!.compress(Bitmap.CompressFormat.JPEG, 50, stream)
                            bm.recycle()
                            val originalBitmapTwo = BitmapFactory.decodeFile(filepath)
                            bm = DorterenUtilities.rotateBitmap(originalBitmapTwo, orientation)
                        } catch (error: OutOfMemoryError) {
                            try {
                                val options = BitmapFactory.Options()
                                options.inSampleSize = 6
                                val originalBitmap = BitmapFactory.decodeFile(filepath, options)
                                bm = DorterenUtilities.rotateBitmap(originalBitmap, orientation)
                                stream = ByteArrayOutputStream()
                                bm!!.compress(Bitmap.CompressFormat.JPEG, 50, stream)
                                bm.recycle()
                                val originalBitmapTwo = BitmapFactory.decodeFile(filepath)
                                bm = DorterenUtilities.rotateBitmap(originalBitmapTwo, orientation)
                            } catch (error: OutOfMemoryError) {
                                try {
                                    val options = BitmapFactory.Options()
                                    options.inSampleSize = 5
                                    val originalBitmap = BitmapFactory.decodeFile(filepath, options)
                                    bm = DorterenUtilities.rotateBitmap(originalBitmap, orientation)
                                    stream = ByteArrayOutputStream()
                                    bm!!.compress(Bitmap.CompressFormat.JPEG, 50, stream)
                                    bm.recycle()
                                    val originalBitmapTwo = BitmapFactory.decodeFile(filepath)
                                    bm = DorterenUtilities.rotateBitmap(originalBitmapTwo, orientation)
                                } catch (error: OutOfMemoryError) {
                                    val options = BitmapFactory.Options()
                                    options.inSampleSize = 4
                                    val originalBitmap = BitmapFactory.decodeFile(filepath, options)
                                    bm = DorterenUtilities.rotateBitmap(originalBitmap, orientation)
                                    stream = ByteArrayOutputStream()
                                    bm!!.compress(Bitmap.CompressFormat.JPEG, 50, stream)
                                    bm.recycle()
                                    try {
                                        val originalBitmapTwo = BitmapFactory.decodeFile(filepath)
                                        bm = DorterenUtilities.rotateBitmap(originalBitmapTwo, orientation)
                                    } catch (error: OutOfMemoryError) {
                                        val optionsTwo = BitmapFactory.Options()
                                        optionsTwo.inSampleSize = 3
                                        try {
                                            val originalBitmapThree = BitmapFactory.decodeFile(filepath, optionsTwo)
                                            bm = DorterenUtilities.rotateBitmap(originalBitmapThree, orientation)
                                        } catch (error: OutOfMemoryError) {
                                            val optionsFour = BitmapFactory.Options()
                                            optionsFour.inSampleSize = 2
                                            val originalBitmapFour = BitmapFactory.decodeFile(filepath, optionsFour)
                                            bm = DorterenUtilities.rotateBitmap(originalBitmapFour, orientation)
                                        }

                                    }

                                }

                            }

                        }

                    }

                }

            }

            if (bm != null) {
                bm.recycle()
            }

            return try {
                val byteArray = stream!!.toByteArray()
                // Written at the root of external storage under newName, replacing any existing
                // file with that name.
                val outPath = File(Environment.getExternalStorageDirectory(), newName)
                if (outPath.exists()) {
                    outPath.delete()
                }
                // use closes the stream even when write throws.
                FileOutputStream(outPath.path).use { it.write(byteArray) }
                // fileBase64 is set here as a side effect, and the returned value is the absolute
                // path of the written file. On failure the return value is an empty string and
                // fileBase64 stays null.
                fileBase64 = DorterenUtilities.convertToBase64(outPath)
                outPath.absolutePath
            } catch (ex: Exception) {
                DorterenLogger.logError(ex)
                ""
            }

        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun getRealPathFromURIAPI19(uri: Uri): String {
        var filePath = ""
        val wholeID = DocumentsContract.getDocumentId(uri)

        val id = wholeID.split(":").dropLastWhile({ it.isEmpty() }).toTypedArray()[1]
        val column = arrayOf(MediaStore.Images.Media.DATA)
        val sel = MediaStore.Images.Media._ID + "=?"
        val cursor = activity?.contentResolver?.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, arrayOf(id), null)
        val columnIndex = cursor?.getColumnIndex(column[0])
        if (cursor!!.moveToFirst()) {
            filePath = cursor.getString(columnIndex!!)
        }
        cursor.close()
        return filePath
    }

    fun getRealPathFromURI_API11to18(contentUri: Uri): String? {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        var result: String? = null
        // Reads DATA from the first row; a null cursor gives null.
        val cursorLoader = CursorLoader(activity, contentUri, proj, null, null, null)
        val cursor = cursorLoader.loadInBackground()
        if (cursor != null) {
            val column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            result = cursor.getString(column_index)
            cursor.close()
        }
        return result
    }

    fun getRealPathFromURI(contentUri: Uri): String? {
        // Chooses the lookup by API level 19.
        return if (Build.VERSION.SDK_INT >= 19) {
            getRealPathFromURIAPI19(contentUri)
        } else {
            getRealPathFromURI_API11to18(contentUri)
        }
    }

    /**
     * Returns a file path for document, content and file Uris, or null when none is found, which
     * makes onActivityResult copy the stream instead.
     */
    fun getDataPath(uri: Uri?): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(activity, uri)) {
            // ExternalStorageProvider URI
            if (isExternalStorageDocument(uri)) {
                val docID = DocumentsContract.getDocumentId(uri)
                val split = docID.split(":").dropLastWhile { it.isEmpty() }.toTypedArray()
                val type = split[0]

                // For example, "primary:DCIM/a.jpg" becomes the external storage directory plus
                // "/DCIM/a.jpg"; other volumes fall through to null.
                if ("primary".equals(type, ignoreCase = true)) {
                    return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                }
                // DownloadsProvider
            } else if (isDownloadedDocument(uri)) {
                val id = DocumentsContract.getDocumentId(uri)
                // Ids that are not numbers, such as "msf:12" or "raw:/...", give null, so the
                // picked stream is copied instead.
                val contentUri = ContentUris
                        .withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), id.toLongOrNull() ?: return null)

                return getDataColumn(activity as Context, contentUri, null, null)
                // MediaProvider
            } else if (isMediaDocument(uri)) {
                val docID = DocumentsContract.getDocumentId(uri)
                val split = docID.split(":").dropLastWhile { it.isEmpty() }.toTypedArray()
                val type = split[0]

                var contentUri: Uri? = null
                // For example, "image:42" queries the Images table for _id 42.
                when (type) {
                    "image" -> contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    "video" -> contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    "audio" -> contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                }
                val selection = "_id=?"
                val selectionArgs = arrayOf(split[1])
                return getDataColumn(activity as Context, contentUri, selection, selectionArgs)
            }

        } else if ("content".equals(uri!!.scheme, ignoreCase = true)) {
            return getDataColumn(activity as Context, uri, null, null)
            // File
        } else if ("file".equals(uri.scheme, ignoreCase = true)) {
            return uri.path
        }

        return null
    }

    companion object {
        /**
         * TAKE_PHOTO 0 and CHOOSE_PHOTO 1 serve both as request codes and as dialog row positions.
         */
        val CHOOSE_PHOTO = 1
        val TAKE_PHOTO = 0
        val REQUEST_CAMERA_AND_DOCUMENTS = 16

        /**
         * Providers are told apart by the Uri's authority; a null uri throws at the !!.
         */
        fun isExternalStorageDocument(uri: Uri?): Boolean {
            return "com.android.externalstorage.documents" == uri!!.authority
        }

        fun isDownloadedDocument(uri: Uri?): Boolean {
            return "com.android.providers.downloads.documents" == uri!!.authority
        }

        fun isMediaDocument(uri: Uri?): Boolean {
            return "com.android.providers.media.documents" == uri!!.authority
        }

        /**
         * Reads _data from the first row; no row gives null, and the finally block closes the
         * cursor on both return paths.
         */
        fun getDataColumn(context: Context, uri: Uri?, selection: String?,
                                  selectionArgs: Array<String>?): String? {
            var cursor: Cursor? = null
            val column = "_data"
            val projection = arrayOf(column)
            try {
                cursor = context.contentResolver.query(uri!!, projection, selection, selectionArgs, null)
                if (cursor != null && cursor.moveToFirst()) {
                    val column_index = cursor.getColumnIndexOrThrow(column)
                    return cursor.getString(column_index)
                }
            } finally {
                cursor?.close()

            }
            return null
        }
    }
}
