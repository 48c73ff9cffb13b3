/*
 * Lets subclasses turn image views into photo pickers: a tap records the view, asks for camera and
 * storage permissions, shows a camera/album dialog and starts the chosen activity. The result is
 * handled by an AsyncTask. Its background step resolves a file path and re-encodes the image
 * through saveImage into a JPEG file plus Base64 text. Its main-thread step compresses that file
 * with Luban and hands the outcome to onReturnSelectingImage. The tapped view, its id, its tag,
 * filePath and fileBase64 are shared fields: the click listener writes the first three, and the
 * result task reads them and writes the last two. The order is onStart wiring listeners, then a
 * tap, then permission, dialog, launch and result.
 */
package com.elravex.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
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

import androidx.annotation.DrawableRes
import androidx.loader.content.CursorLoader

import com.elravex.R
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
 * Subclasses supply the dialog icons and labels, the views to wire, crop flags per view id, the
 * camera choice and the two result callbacks.
 */
@Suppress("SpellCheckingInspection")
abstract class DorterenPhotoActivity : DorterenActivity(), DorterenPermissionListener {

    /**
     * Chooses which string array stringBasedInDeletion reports; it does not change the
     * camera/album items the dialog shows.
     */
    var canDelete = false
    /**
     * Absolute path of the JPEG that saveImage wrote, set on the background thread and read in
     * onPostExecute to build the File passed to compression. It is "" when the save failed, and
     * for a URL it is the URL itself.
     */
    var filePath: String? = null
    /**
     * Holds either a URL or the Base64 text of an image. saveImage sets it, the background task
     * cleans it, and a successful compression replaces it with the compressed file's Base64.
     */
    var fileBase64: String? = null
    /**
     * The view last tapped. When automaticAttach is true it is cast to ImageView, so every wired
     * view must be an ImageView.
     */
    var actualClicked: View? = null
    /**
     * Id of the tapped view. It is passed to hasCrop and getCropRatio and, as a decimal string,
     * names the saved file, so a view with id 42 writes a file named "42" in the external storage
     * root.
     */
    var actualImageId = 0

    /**
     * String form of the tapped view's tag, or "" when it has none; sent to the custom camera as
     * "tagSelection".
     */
    var tag = ""

    /**
     * Sent to the custom camera as the "vehicleType" extra; "car" unless a subclass changes it.
     */
    var vehicleType = "car"

    /**
     * Drawn at the start of the first dialog row, which maps to TAKE_PHOTO.
     */
    abstract val cameraIcon: Int
        @DrawableRes get

    abstract val cameraString: String
        get

    /**
     * Drawn at the start of the second dialog row, which maps to CHOOSE_PHOTO.
     */
    abstract val albumIcon: Int
        @DrawableRes get
    abstract val albumString: String
        get

    /**
     * When true, the decoded image is set on the tapped view before onReturnSelectingImage runs,
     * but only when fileBase64 is not a URL.
     */
    abstract fun automaticAttach() : Boolean

    /**
     * Every view in this list gets callOptions on each onStart; null wires nothing.
     */
    abstract val imagesToReplace: List<ImageView>?

    abstract fun hasCrop(viewId: Int): Boolean

    /**
     * True sends a capture to DorterenCameraActivity and reads its "filePath" extra. False uses
     * the system capture intent and reads the newest MediaStore row.
     */
    abstract val isCustomCamera: Boolean

    /**
     * Returns 0 for every view id; the value is sent as the "cropRatio" extra.
     */
    fun getCropRatio(viewId: Int): Int {
        return 0
    }

    /**
     * Called on the main thread. It gets (null, false) when no image was produced, (Base64, false)
     * for a local image and (url, true) when fileBase64 is a URL.
     */
    open fun onReturnSelectingImage(image: String?, isUrl: Boolean) {

    }

    /**
     * Called on the main thread before the background task starts, and only for RESULT_OK results.
     */
    abstract fun onWaitingForImage()

    fun canDelete(): Boolean {
        return canDelete
    }

    fun setCanDelete2(canDelete: Boolean) {
        this.canDelete = canDelete
    }

    val cancelButton: Int
        get() = R.string.cancel

    val selectOptionTitle: Int
        get() = R.string.select_an_option

    val arrayPhotoSelection: Int
        get() = R.array.array_photo_selection

    val arrayPhotoSelectionDeletion: Int
        get() = R.array.array_photo_selection_deletion

    /**
     * With canDelete false this gives R.array.array_photo_selection; with true,
     * R.array.array_photo_selection_deletion.
     */
    val stringBasedInDeletion: Int
        get() = if (!canDelete()) {
            arrayPhotoSelection
        } else {
            arrayPhotoSelectionDeletion
        }

    /**
     * Because setOnClickListener replaces any earlier listener, calling this again on every start
     * does not stack listeners. An exception stops the loop and is logged, so views after the
     * failing one stay unwired.
     */
    fun init() {

        if (imagesToReplace != null) {
            try {
                for (imageReplace in imagesToReplace!!) {
                    imageReplace.setOnClickListener(callOptions)
                }
            } catch (ex: Exception) {
                Log.e("Exception Click", ex.toString())
            }

        }

    }

    override fun useMaterialDialogTheme(): Boolean {
        return false
    }

    /**
     * Wires the views on every start, after the subclass has had onCreate to set up
     * imagesToReplace.
     */
    override fun onStart() {
        super.onStart()
        init()
    }

    // A screen recreated while the camera or album is open gets back the tapped view and its id.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("actualImageId", actualImageId)
    }

    /**
     * When no view was tapped before the save, the stored id is 0 and findViewById gives null,
     * leaving actualClicked null.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        actualImageId = savedInstanceState.getInt("actualImageId")
        actualClicked = findViewById(actualImageId)
    }

    /**
     * Passes the crop flag and ratio for the tapped view, its tag and vehicleType. The result
     * comes back with request code TAKE_PHOTO and a "filePath" extra.
     */
    private fun initCamera() {
        val intent = Intent(this, DorterenCameraActivity::class.java)
        intent.putExtra("canCrop", hasCrop(actualImageId))
        intent.putExtra("cropRatio", getCropRatio(actualImageId))
        intent.putExtra("tagSelection", tag)
        intent.putExtra("vehicleType", vehicleType)
        startActivityForResult(intent, TAKE_PHOTO)
    }

    /**
     * Only REQUEST_CAMERA_AND_DOCUMENTS leads to the dialog when all permissions are granted. A
     * denial of any request calls permissionDenied, which does nothing here.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty grantResults is a cancelled request, so it counts as denied.
        val allGranted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }

        if (allGranted) {
            when (requestCode) {
                REQUEST_CAMERA_AND_DOCUMENTS -> {
                    permissionAccepted()
                }
            }
        } else {
            permissionDenied()
        }
    }

    /**
     * Any result other than RESULT_OK is ignored, and neither callback runs. The request code and
     * the possibly null Intent go to the task as params; a null Intent leaves auxData null.
     */
    @SuppressLint("StaticFieldLeak")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            onWaitingForImage()
            object : AsyncTask<Any, Void, Any>() {
                override fun doInBackground(vararg params: Any): Any? {
                    var requestCodeCamera: Int? = null
                    if (params[0] is Int) {
                        requestCodeCamera = params[0] as Int
                    }
                    var auxData: Intent? = null
                    if (params[1] is Intent) {
                        auxData = params[1] as Intent
                    }


                    if (requestCodeCamera != null && requestCodeCamera == TAKE_PHOTO) {
                        var imagePath: String? = null


                        val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)

                        // Takes the path from the last row of the external images table, sorted
                        // so that the newest capture comes last. A null cursor ends the task with
                        // a null result.
                        val cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                filePathColumn, null, null, MediaStore.Images.Media.DATE_ADDED) ?: return null
                        val hasPhoto = cursor.moveToLast()
                        val columnIndex = cursor.getColumnIndex(filePathColumn[0])
                        // The MediaStore cursor is still queried on this path, but the file comes
                        // from the camera's "filePath" extra and is saved as "image.jpg".
                        if (isCustomCamera) {
                            filePath = saveImage(auxData?.getStringExtra("filePath"), "image.jpg")
                        } else {
                            // With the system camera, the newest row by DATE_ADDED is taken as the
                            // photo just taken. An empty table gives a null path, which saveImage
                            // turns into "".
                            imagePath = if (hasPhoto) cursor.getString(columnIndex) else null
                            filePath = saveImage(imagePath, actualImageId.toString())
                        }
                        cursor.close()
                    } else if (requestCodeCamera != null && requestCodeCamera == CHOOSE_PHOTO) {

                        // A path resolved through the document, content or file rules is preferred
                        // over copying the stream.
                        var imagePath = getDataPath(auxData?.data)

                        // When no path resolves, the picked stream is copied to tmp_image.jpg in
                        // the external storage root. A stream that is not a FileInputStream fails
                        // the cast and, like any other failure, leaves the path "" for saveImage.
                        if (imagePath == null || imagePath.isEmpty()) {
                            try {
                                val inputStream = contentResolver.openInputStream(auxData!!.data!!) as FileInputStream
                                val newFile = String.format("%s/tmp_image.jpg", Environment.getExternalStorageDirectory())
                                DorterenUtilities.saveFile(inputStream, newFile)
                                imagePath = newFile
                            } catch (ne: Exception) {
                                DorterenLogger.logError(ne)
                                imagePath = ""
                            }

                        }
                        filePath = saveImage(imagePath, actualImageId.toString())

                    }
                    // Other request codes return fileBase64 as it is. A TAKE_PHOTO or CHOOSE_PHOTO
                    // run returns early only when saveImage left fileBase64 null.
                    if (requestCodeCamera == null || requestCodeCamera != TAKE_PHOTO || fileBase64 == null) {
                        if (requestCodeCamera == null || requestCodeCamera != CHOOSE_PHOTO || fileBase64 == null) {
                            return fileBase64
                        }
                    }


                    // Reached only after a TAKE_PHOTO or CHOOSE_PHOTO save that set fileBase64.
                    DorterenLogger.logDebug(this@DorterenPhotoActivity, "File path", filePath!!)
                    // URLs are kept as they are. Base64 text has its newlines and backslashes
                    // removed, so a value wrapped across lines comes back as one line.
                    if (!DorterenUtilities.isValidUrl(fileBase64)) {
                        fileBase64 = fileBase64!!.replace("\n", "").replace("\\", "")
                    }
                    return fileBase64
                }

                // Runs on the main thread, so the compression launch and the view updates in its
                // callbacks start from the UI thread.
                override fun onPostExecute(result: Any?) {
                    // A null result (no media cursor, or nothing saved) hands back no image.
                    fileBase64 = result?.toString()
                    if (fileBase64 == null) return onReturnSelectingImage(null, false)


                    // Built from the path saveImage returned, so compression works on the rotated
                    // quality-50 JPEG, not on the original capture.
                    val photo = File(filePath)


                    // Integer division by 1024 truncates: a 250000-byte file logs as 244 KB.
                    Log.e("IMAGE-SIZE", "KB " + photo.length() / 1024)
                    Luban.compress(applicationContext, photo).putGear(4).setMaxSize(100).launch(object : OnCompressListener {
                        override fun onStart() {

                        }

                        // The compressed file's Base64 replaces the uncompressed text from the
                        // background task before any callback sees it.
                        override fun onSuccess(file: File?) {
                            fileBase64 = DorterenUtilities.convertToBase64(file!!)
                            Log.e("IMAGE-SIZE-COMPRESSED", "KB" + ":" + file.length() / 1024)

                            if (!DorterenUtilities.isValidUrl(fileBase64)) {
                                if (automaticAttach()) {
                                    val clickedImage = actualClicked as ImageView
                                    try {
                                        // The decoded bitmap is scaled by the square of each
                                        // factor: 0.95 gives 0.9025, so a 1000x800 bitmap is shown
                                        // at about 902x722. If that runs out of memory, the retry
                                        // uses 0.55, which gives 0.3025.
                                        val decoded = BitmapFactory.decodeByteArray(Base64.decode(fileBase64, Base64.DEFAULT), 0, Base64.decode(fileBase64, Base64.DEFAULT).size)
                                        clickedImage.setImageBitmap(getResizedBitmap(decoded, 0.95f, 0.95f))
                                    } catch (erroMemory: OutOfMemoryError) {
                                        val decoded = BitmapFactory.decodeByteArray(Base64.decode(fileBase64, Base64.DEFAULT), 0, Base64.decode(fileBase64, Base64.DEFAULT).size)
                                        clickedImage.setImageBitmap(getResizedBitmap(decoded, 0.55f, 0.55f))
                                    }

                                    onReturnSelectingImage(fileBase64, false)
                                } else {
                                    onReturnSelectingImage(fileBase64, false)
                                }
                            } else {
                                onReturnSelectingImage(fileBase64, true)
                            }
                        }

                        // On a compression error the uncompressed Base64 from saveImage is used,
                        // with the same attach and callback rules as onSuccess.
                        override fun onError(e: Throwable?) {
                            if (!DorterenUtilities.isValidUrl(fileBase64)) {
                                if (automaticAttach()) {
                                    val clickedImage = actualClicked as ImageView
                                    try {
                                        val decoded = BitmapFactory.decodeByteArray(Base64.decode(fileBase64, Base64.DEFAULT), 0, Base64.decode(fileBase64, Base64.DEFAULT).size)
                                        clickedImage.setImageBitmap(getResizedBitmap(decoded, 0.95f, 0.95f))
                                    } catch (erroMemory: OutOfMemoryError) {
                                        val decoded = BitmapFactory.decodeByteArray(Base64.decode(fileBase64, Base64.DEFAULT), 0, Base64.decode(fileBase64, Base64.DEFAULT).size)
                                        clickedImage.setImageBitmap(getResizedBitmap(decoded, 0.55f, 0.55f))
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
     * Reached from onRequestPermissionsResult once every requested permission is granted.
     */
    override fun permissionAccepted() {
        initPhoto()
    }

    override fun permissionDenied() {

    }

    /**
     * Stores the view, its id and its tag before asking for permissions, so the later result can
     * be tied to the view that was tapped.
     */
    var callOptions = View.OnClickListener { v ->
        actualClicked = v
        actualImageId = v.id


        if (v.tag != null) {
            tag = v.tag.toString()
        } else {
            tag = ""
        }

        requestPermission()
    }

    /**
     * Asks for camera, read and write storage access together under request code 16, with this
     * activity as the listener for the outcome.
     */
    private fun requestPermission() {
        DorterenHelper.requestPermission(this,
                arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_CAMERA_AND_DOCUMENTS, this)
    }

    /**
     * Builds the option dialog with the rows from configDialog; picking a row dismisses the dialog
     * and launches by row position.
     */
    fun initPhoto() {
        val option = resources.getStringArray(stringBasedInDeletion)
        val build = AlertDialog.Builder(this).apply {
            setTitle(getString(selectOptionTitle))

            setNegativeButton(getString(cancelButton)
            ) { dialog, _ ->
                dialog.cancel()
            }

            // Row positions 0 and 1 equal TAKE_PHOTO and CHOOSE_PHOTO, so the camera row must stay
            // first and the album row second.
            setAdapter(configDialog()) { dialog, which ->
                dialog.dismiss()
                toActivity(which)
            }
        }

        // The negative button can only be styled in the show listener, because getButton has no
        // button before the dialog is shown.
        val dialog = build.create().apply {
            setOnShowListener {
                getButton(DialogInterface.BUTTON_NEGATIVE).apply {
                    setTextColor(Color.argb(255, 208, 1, 27))
                    isAllCaps = false
                }
            }
            setCanceledOnTouchOutside(true)
        }


        dialog.show()
    }

    /**
     * The empty MediaStore row is inserted and passed as EXTRA_OUTPUT before the camera choice is
     * checked, so the insert also happens when the custom camera is used.
     */
    private fun toActivity(which: Int) {
        if (which == TAKE_PHOTO) {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val values = ContentValues()
            values.put(MediaStore.Images.Media.TITLE, "")
            values.put(MediaStore.Images.Media.DESCRIPTION, "")
            val imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            if (isCustomCamera) {
                initCamera()
            } else {
                startActivityForResult(intent, TAKE_PHOTO)
            }
        } else if (which == CHOOSE_PHOTO) {

            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            startActivityForResult(Intent.createChooser(intent, ""), CHOOSE_PHOTO)

        }
    }

    /**
     * toString returns the label, because ArrayAdapter writes toString into text1.
     */
    class Item(val text: String, @param:DrawableRes val icon: Int?) {

        override fun toString(): String {
            return text
        }
    }

    /**
     * The camera item must stay at index 0 and the album item at index 1 to match TAKE_PHOTO and
     * CHOOSE_PHOTO.
     */
    fun configDialog(): ListAdapter {
        val items = arrayOf(Item(cameraString, cameraIcon),
                Item(albumString, albumIcon))

        return object : ArrayAdapter<Item>(this, android.R.layout.select_dialog_item,
                android.R.id.text1, items) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

                val view = super.getView(position, convertView, parent)
                val textView = view.findViewById<TextView>(android.R.id.text1)

                // The icon is unwrapped with !!, which holds here because both items are built
                // from non-null icon getters.
                textView.setCompoundDrawablesWithIntrinsicBounds(items[position].icon!!, 0, 0, 0)
                // Converts 24dp to pixels with rounding: density 2.0 gives 48.5, truncated to
                // 48px.
                textView.compoundDrawablePadding = ((24 * this@DorterenPhotoActivity.resources.displayMetrics.density + 0.5f).toInt())

                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)


                return view
            }
        }
    }



    /**
     * Both arguments are squared before scaling, so they are not target sizes. The input bitmap is
     * recycled, so callers must not use bm afterwards.
     */
    fun getResizedBitmap(bm: Bitmap, newWidth: Float, newHeight: Float): Bitmap {
        val width = bm.width
        val height = bm.height
        val scaleWidth = newWidth * newWidth
        val scaleHeight = newHeight * newHeight
        val matrix = Matrix()
        matrix.postScale(scaleWidth, scaleHeight)
        val resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false)
        bm.recycle()
        return resizedBitmap
    }


    /**
     * A URL path is returned as it is and copied into fileBase64, with no file written. Otherwise
     * the image is rotated by its EXIF orientation, written as JPEG at quality 50 to newName in
     * the external storage root, replacing any existing file, and fileBase64 is set to that file's
     * Base64. Returns "" and leaves fileBase64 null if the path does not decode, no stream was
     * produced or the write fails.
     */
    fun saveImage(filePath: String?, newName: String): String? {
        var bitmap: Bitmap? = null
        // Stays ORIENTATION_NORMAL when the path is null or its EXIF cannot be read, since that
        // exception is swallowed.
        var orientation = ExifInterface.ORIENTATION_NORMAL
        try {
            val ei = ExifInterface(filePath!!)
            orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)
        } catch (e: Exception) {
        }

        var stream: ByteArrayOutputStream? = null
        val bmOptions = BitmapFactory.Options()
        val isURL = DorterenUtilities.isValidUrl(filePath)
        if (isURL) {
            fileBase64 = filePath
            return filePath
        } else {
            fileBase64 = null
            try {
                bitmap = BitmapFactory.decodeFile(filePath, bmOptions)
                // A null result here, for example from a path that does not decode, returns ""
                // with fileBase64 still null.
                bitmap = DorterenUtilities.rotateBitmap(bitmap, orientation) ?: return ""
                stream = ByteArrayOutputStream()
                bitmap!!.compress(Bitmap.CompressFormat.JPEG, 50, stream)
                bitmap!!.recycle()
            } catch (sizeHighHeap1: OutOfMemoryError) {
                try {
                    bitmap = BitmapFactory.decodeFile(filePath)
                    bitmap = DorterenUtilities.rotateBitmap(bitmap, orientation)
                    stream = ByteArrayOutputStream()
                    bitmap!!.compress(Bitmap.CompressFormat.JPEG, 50, stream)
                } catch (sizeHighHeap2: OutOfMemoryError) {
                    // Fall back to progressively smaller sample sizes
                    val newOpts = BitmapFactory.Options()
                    newOpts.inSampleSize = 8
                    val tmpCompressedBitmap = BitmapFactory.decodeFile(filePath, newOpts)
                    val newTmp = DorterenUtilities.rotateBitmap(tmpCompressedBitmap, orientation)
                    stream = ByteArrayOutputStream()
                    newTmp!!.compress(Bitmap.CompressFormat.JPEG, 50, stream)
                    newTmp!!.recycle()
                    try {
                        bitmap = BitmapFactory.decodeFile(filePath)
                        bitmap = DorterenUtilities.rotateBitmap(bitmap, orientation)
                    } catch (sizeHighHeap3: OutOfMemoryError) {
                        try {
                            val newOpts2 = BitmapFactory.Options()
                            newOpts2.inSampleSize = 7
                            val sampled = BitmapFactory.decodeFile(filePath, newOpts2)
                            val rotatedSample = DorterenUtilities.rotateBitmap(sampled, orientation)
                            stream = ByteArrayOutputStream()
                            rotatedSample!!.compress(Bitmap.CompressFormat.JPEG, 50, stream)
                            rotatedSample!!.recycle()
                            bitmap = BitmapFactory.decodeFile(filePath)
                            bitmap = DorterenUtilities.rotateBitmap(bitmap, orientation)
                        } catch (sizeHighHeap4: OutOfMemoryError) {
                            try {
                                val newOpts3 = BitmapFactory.Options()
                                newOpts3.inSampleSize = 6
                                val sampled = BitmapFactory.decodeFile(filePath, newOpts3)
                                val rotatedSample = DorterenUtilities.rotateBitmap(sampled, orientation)
                                stream = ByteArrayOutputStream()
                                rotatedSample!!.compress(Bitmap.CompressFormat.JPEG, 50, stream)
                                rotatedSample!!.recycle()

                                bitmap = BitmapFactory.decodeFile(filePath)
                                bitmap = DorterenUtilities.rotateBitmap(bitmap, orientation)
                            } catch (sizeHighHeap5: OutOfMemoryError) {
                                try {
                                    val newOpts4 = BitmapFactory.Options()
                                    newOpts4.inSampleSize = 5
                                    val sampled = BitmapFactory.decodeFile(filePath, newOpts4)
                                    val rotatedSample = DorterenUtilities.rotateBitmap(sampled, orientation)
                                    stream = ByteArrayOutputStream()
                                    rotatedSample!!.compress(Bitmap.CompressFormat.JPEG, 50, stream)
                                    rotatedSample!!.recycle()

                                    bitmap = BitmapFactory.decodeFile(filePath)
                                    bitmap = DorterenUtilities.rotateBitmap(bitmap, orientation)
                                } catch (sizeHighHeap6: OutOfMemoryError) {
                                    val newOpts5 = BitmapFactory.Options()
                                    newOpts5.inSampleSize = 4
                                    val sampled = BitmapFactory.decodeFile(filePath, newOpts5)
                                    val rotatedSample = DorterenUtilities.rotateBitmap(sampled, orientation)
                                    stream = ByteArrayOutputStream()
                                    rotatedSample!!.compress(Bitmap.CompressFormat.JPEG, 50, stream)
                                    rotatedSample!!.recycle()

                                    try {
                                        bitmap = BitmapFactory.decodeFile(filePath)
                                        bitmap = DorterenUtilities.rotateBitmap(bitmap, orientation)
                                    } catch (sizeHighHeap7: OutOfMemoryError) {
                                        val newOpts6 = BitmapFactory.Options()
                                        newOpts6.inSampleSize = 3
                                        try {
                                            bitmap = BitmapFactory.decodeFile(filePath, newOpts6)
                                            bitmap = DorterenUtilities.rotateBitmap(bitmap, orientation)
                                        } catch (sizeHighHeap8: OutOfMemoryError) {
                                            val newOpts7 = BitmapFactory.Options()
                                            newOpts7.inSampleSize = 2
                                            bitmap = BitmapFactory.decodeFile(filePath, newOpts7)
                                            bitmap = DorterenUtilities.rotateBitmap(bitmap, orientation)
                                        }

                                    }

                                }

                            }

                        }

                    }

                }

            }

        }

        // Recycles whatever full or sampled bitmap the fallbacks last decoded; its pixels are no
        // longer needed after the stream was written.
        if (bitmap != null) {
            bitmap!!.recycle()
        }
        try {
            val b = stream!!.toByteArray()
            // An existing file with this name is deleted first, so each tap on the same view
            // replaces its earlier file.
            val picture = File(Environment.getExternalStorageDirectory(), newName)
            if (picture.exists()) {
                picture.delete()
            }
            // use closes the FileOutputStream even if the write throws.
            FileOutputStream(picture.path).use { it.write(b) }
            fileBase64 = DorterenUtilities.convertToBase64(picture)
            return picture.absolutePath
        } catch (e: Exception) {
            DorterenLogger.logError(e)
            return ""
        }

    }


    /**
     * Resolves a document URI whose id is of the form "image:123" by looking up row 123 in the
     * external images table. It returns "" when no row matches.
     */
    @SuppressLint("NewApi")
    private fun getRealPathFromURIAPI19(contentUri: Uri): String {
        val wholeID: String = DocumentsContract.getDocumentId(contentUri)

        // Split at colon, use second item in the array
        val id = wholeID.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
        val column = arrayOf(MediaStore.Images.Media.DATA)

        // where id is equal to
        val sel = MediaStore.Images.Media._ID + "=?"
        val cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                column, sel, arrayOf(id), null)
        var filePath = ""
        val columnIndex = cursor!!.getColumnIndex(column[0])
        if (cursor.moveToFirst()) {
            filePath = cursor.getString(columnIndex)
        }
        cursor.close()
        return filePath
    }

    @SuppressLint("NewApi")
    fun getRealPathFromURI_API11to18(contentUri: Uri): String? {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        var result: String? = null

        val cursorLoader = CursorLoader(
                this,
                contentUri, proj, null, null, null)
        val cursor = cursorLoader.loadInBackground()

        if (cursor != null) {
            val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            result = cursor.getString(columnIndex)
            cursor.close()
        }
        return result
    }


    /**
     * Uses the document-id lookup on KitKat and later, and the CursorLoader query below that.
     */
    fun getRealPathFromURI(contentUri: Uri): String? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getRealPathFromURIAPI19(contentUri)
        } else {
            getRealPathFromURI_API11to18(contentUri)
        }
    }

    /**
     * Runs on the background thread. Document URIs are resolved by provider authority; other URIs
     * go through the content and file schemes. A document from any other provider returns null,
     * which makes the caller copy the stream.
     */
    fun getDataPath(uri: Uri?): String? {
        var selection: String? = null
        var selectionArgs: Array<String>? = null

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(this, uri)) {
            if (isExternalStorageDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val type = split[0]

                // Only the primary volume maps to a path: "primary:DCIM/a.jpg" becomes the
                // external storage root plus "/DCIM/a.jpg". Other volumes give null.
                return if ("primary".equals(type, ignoreCase = true)) {
                    Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                } else {
                    null
                }
            } else if (isDownloadedDocument(uri)) {
                val id = DocumentsContract.getDocumentId(uri)
                // Ids that are not numbers, such as "msf:12" or "raw:/...", give null, so the
                // picked stream is copied instead.
                val contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), id.toLongOrNull() ?: return null)

                return getDataColumn(this, contentUri, null, null)
            } else if (isMediaDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val type = split[0]

                var contentUri: Uri? = null

                when (type) {
                    "image" -> contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    "video" -> contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    "audio" -> contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                }

                // The part after the colon is the row id: "image:42" queries the images table for
                // _id 42.
                selection = "_id=?"
                selectionArgs = arrayOf(split[1])

                return getDataColumn(this, contentUri, selection, selectionArgs)
            }
        } else if ("content".equals(uri!!.scheme, ignoreCase = true)) {
            // A plain content URI is asked for its _data column directly; providers without that
            // column lead to an exception or a null result.
            return getDataColumn(this, uri, null, null)
        } else if ("file".equals(uri.scheme, ignoreCase = true)) {
            return uri.path
        }

        return null
    }

    /**
     * TAKE_PHOTO and CHOOSE_PHOTO serve both as dialog row positions and as startActivityForResult
     * request codes.
     */
    companion object {
        val CHOOSE_PHOTO = 1
        val TAKE_PHOTO = 0
        private val REQUEST_CAMERA_AND_DOCUMENTS = 16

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
         * Returns _data from the first row, or null when the cursor is null or empty. The finally
         * block closes the cursor even when returning from inside the try.
         */
        fun getDataColumn(context: Context, uri: Uri?,
                          selection: String?, selectionArgs: Array<String>?): String? {

            var cursor: Cursor? = null
            val column = "_data"
            val projection = arrayOf(column)

            try {
                cursor = context.contentResolver.query(uri!!, projection, selection, selectionArgs,
                        null)
                if (cursor != null && cursor.moveToFirst()) {
                    val columnIndex = cursor.getColumnIndexOrThrow(column)
                    return cursor.getString(columnIndex)
                }
            } finally {
                cursor?.close()
            }
            return null
        }

        /**
         * Multiplies without rounding: 16dp at density 2.5 gives 40.0px.
         */
        fun pxFromDp(dp: Float, mContext: Context): Float {
            return dp * mContext.resources.displayMetrics.density
        }
    }


}
