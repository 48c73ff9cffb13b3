/*
 * Lets a bottom-sheet fragment replace images with a photo from the camera or the gallery, and
 * hands the result to subclasses as Base64 text or a URL. A tap on one of the subclass's image
 * views records that view and its ids and asks for camera and storage permissions. On grant, a
 * two-row picker starts the system camera, a custom camera activity or a content chooser. When
 * that activity returns OK, an AsyncTask resolves a file path, then decodes, rotates and
 * recompresses the image into a JPEG in external storage, keeping its Base64 in fileBase64. On the
 * main thread the image may be drawn into the tapped view, and it is then passed to
 * onReturnSelectingImage.
 */
package com.elravex.fragments

import android.Manifest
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
import java.io.IOException

abstract class DorterenBottomSheetPhotoFragment : DorterenBottomSheetFragmentV4(), DorterenPermissionListener {

    /**
     * Holds either a URL taken unchanged from the source path or the Base64 of the JPEG that
     * saveImage wrote. saveImage and the background task set it, and onPostExecute reads it to
     * pick the isUrl flag.
     */
    var fileBase64: String? = null
    /**
     * Absolute path of the JPEG that saveImage wrote for the latest result, or the URL when the
     * source was one.
     */
    var filePath: String? = null

    /**
     * The view whose image is being replaced. callOptions, callOptionsForId and
     * onViewStateRestored set it. onPostExecute casts it to ImageView when automaticAttach is
     * true, so it must be set before any result arrives, or the lateinit access throws.
     */
    lateinit var actualClicked: View
    /**
     * When true, the picker reads its rows from the deletion array instead of the plain selection
     * array.
     */
    var canDelete = false
    /**
     * Sent only to the custom camera activity as the "vehicleType" extra.
     */
    var vehicleType : String = "car"
    /**
     * Sent to the custom camera as "tagSelection". For system-camera and gallery results it is
     * also the file name saveImage writes under the external storage directory.
     */
    var actualImageGuid: String = ""
    /**
     * View id passed to hasCrop and getCropRatio, and used after recreation to find actualClicked
     * again. callOptionsForId does not change it.
     */
    var actualImageId: Int = 0
    var selected: Int = TAKE_PHOTO

    /**
     * Views that get callOptions as their click listener in init. A null list installs no
     * listeners.
     */
    abstract fun getImagesToReplace(): List<ImageView>?

    var alertDialog: AlertDialog? = null

    /**
     * Click listener for every replaceable image. The view id doubles as the guid, so a view with
     * id 7 produces the tag "7" and, for non-custom results, a saved file named "7".
     */
    var callOptions: View.OnClickListener = View.OnClickListener { view ->
        actualClicked = view
        this.actualImageId = view.id
        this.actualImageGuid = view.id.toString()
        requestPermission()
    }

    var cameraListener: View.OnClickListener = View.OnClickListener {
        selected = TAKE_PHOTO
        requestPermission()
    }

    var galleryListener: View.OnClickListener = View.OnClickListener {
        selected = CHOOSE_PHOTO
        requestPermission()
    }

    /**
     * Starts the same permission-then-picker flow for a view that is not in getImagesToReplace,
     * with a caller-chosen guid and vehicle type.
     */
    fun callOptionsForId(id: String, type: String, view: View) {
        actualClicked = view
        this.actualImageGuid = id
        this.vehicleType = type
        requestPermission()
    }

    open fun getCameraString(): String {
        return ""
    }

    open fun getCancelButton(): Int {
        return R.string.cancel
    }

    open fun getAlbumIcon(): Int {
        return 0
    }

    open fun getCameraIcon(): Int {
        return 0
    }

    open fun getAlbumString(): String {
        return ""
    }

    open fun getArrayPhotoSelection(): Int {
        return R.array.array_photo_selection
    }

    open fun getSelectOptionTitle(): Int {
        return R.string.select_an_option
    }

    open fun getArrayPhotoSelectionDeletion(): Int {
        return R.array.array_photo_selection_deletion
    }

    fun useDefaultDialog(): Boolean {
        return true
    }

    override fun useMaterialDialogTheme(): Boolean {
        return false
    }

    abstract fun isCustomCamera(): Boolean

    abstract fun hasCrop(viewId: Int): Boolean

    /**
     * Both overloads give 0, which initCamera passes as the "cropRatio" extra.
     */
    fun getCropRatio(): Int {
        return 0
    }

    fun getCropRatio(viewId: Int): Int {
        return 0
    }

    /**
     * When true, onPostExecute draws a non-URL result into actualClicked before calling
     * onReturnSelectingImage.
     */
    abstract fun automaticAttach(): Boolean

    /**
     * Receives the Base64 image with isUrl false, a URL with isUrl true, or null with false when
     * nothing could be produced. It always runs on the main thread from onPostExecute.
     */
    open fun onReturnSelectingImage(image: String?, isUrl: Boolean) {
        // implemented in derived classes
    }

    /**
     * Chooses the string-array resource for the picker from canDelete.
     */
    private fun getStringBasedInDeletion(): Int {
        return if (!canDelete) {
            getArrayPhotoSelection()
        } else {
            getArrayPhotoSelectionDeletion()
        }
    }

    /**
     * Called on the main thread as soon as an OK result arrives, before the background decoding
     * starts.
     */
    abstract fun onWaitingForImage()

    /**
     * Runs on every onStart, so listeners are set again after each return to the foreground.
     * Setting the same listener twice has no further effect.
     */
    protected fun init() {
        if (getImagesToReplace() != null) {
            for (imageView: ImageView in getImagesToReplace()!!) {
                imageView.setOnClickListener(callOptions)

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

    /**
     * Without this restore, a result delivered to a recreated fragment would find actualClicked
     * uninitialised. The view lookup needs the fragment's view, so it happens here rather than in
     * onCreate.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState ?: return
        actualImageId = savedInstanceState.getInt("actualImageId")
        actualImageGuid = savedInstanceState.getString("actualImageGuid", "")
        view?.findViewById<View>(actualImageId)?.let { actualClicked = it }
    }

    /**
     * Opens the custom camera with crop settings for the tapped view. The result comes back
     * through onActivityResult under DorterenPhotoActivity.TAKE_PHOTO.
     */
    private fun initCamera() {
        val i = Intent(activity, DorterenCameraActivity::class.java)
        i.putExtra("canCrop", hasCrop(actualImageId))
        i.putExtra("cropRatio", getCropRatio(actualImageId))
        i.putExtra("tagSelection", actualImageGuid)
        i.putExtra("vehicleType", vehicleType)
        startActivityForResult(i, DorterenPhotoActivity.TAKE_PHOTO)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults is a cancelled request, so it counts as denied.
        val allPermissionsAccepted = grantResults.isNotEmpty() && !grantResults.any{it != PackageManager.PERMISSION_GRANTED}

        // Both branches dismiss any open picker first. permissionAccepted then builds a fresh one.
        if (allPermissionsAccepted) {
            alertDialog?.dismiss()
            permissionAccepted()
        } else {
            alertDialog?.dismiss()
            permissionDenied()
        }
    }

    /**
     * Only RESULT_OK is handled, so a cancelled camera or chooser leaves the fields unchanged and
     * calls no hooks.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, dataIn: Intent?) {
        super.onActivityResult(requestCode, resultCode, dataIn)
        if (resultCode == Activity.RESULT_OK) {
            onWaitingForImage()
            val task = object : AsyncTask<Any, Void, Any>() {
                override fun doInBackground(vararg params: Any?): Any? {
                    // Parameters come in the order given to execute: request code first, then the
                    // result intent, which may be null.
                    val requestCodeAsync = params[0] as Int
                    val data = params[1] as Intent?

                    if (requestCodeAsync == TAKE_PHOTO) {
                        val projection = arrayOf(MediaStore.Images.ImageColumns.DATA)

                        // The query is sorted by the date added, so moveToLast takes the newest
                        // row; an empty table gives no image. That row's path is used only when
                        // the system camera is in use. With the custom camera, the path comes from
                        // the "filePath" extra instead.
                        val cursor = activity?.contentResolver?.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_ADDED)
                                ?: return null
                        val hasPhoto = cursor.moveToLast()
                        val columnIndexData = cursor.getColumnIndex(projection[0])
                        if (isCustomCamera()) {

                            filePath = saveImage(data?.getStringExtra("filePath"), "image1.jpg")
                        } else {
                            filePath = saveImage(if (hasPhoto) cursor.getString(columnIndexData) else null, actualImageGuid)
                        }
                        // Logged with the asserted non-null path; saveImage returns a non-null
                        // value on each of its return paths here.
                        DorterenLogger.logDebug(activity, "Image file path", filePath!!)

                        cursor.close()
                    } else if (requestCodeAsync == CHOOSE_PHOTO) {
                        // The picked URI is first mapped to a file path. When no path comes back,
                        // the content stream is copied to tmp_image.jpg in external storage and
                        // that copy is decoded instead. Any exception in that step is logged and
                        // leaves the path empty.
                        var realPathFromURI = getDataPath(data?.data)
                        if (realPathFromURI == null || realPathFromURI.isEmpty()) {
                            realPathFromURI = try {
                                val inputStream = activity?.contentResolver?.openInputStream(data!!.data!!) as FileInputStream
                                val path = String.format("%s/tmp_image.jpg", Environment.getExternalStorageDirectory())
                                DorterenUtilities.saveFile(inputStream, path)
                                path
                            } catch (e: Exception) {
                                DorterenLogger.logError(e)
                                ""
                            }

                        }

                        filePath = saveImage(realPathFromURI, actualImageGuid)
                    }
                    // A camera or gallery result enters this block only when fileBase64 is
                    // non-null.
                    if ((requestCodeAsync == TAKE_PHOTO || requestCodeAsync == CHOOSE_PHOTO) && fileBase64 != null) {
                        DorterenLogger.logDebug(activity, "File path", filePath!!)
                        // A non-URL value has every newline and every backslash removed, so the
                        // string returned to onPostExecute is a single line.
                        if (!DorterenUtilities.isValidUrl(fileBase64)) {
                            fileBase64 = fileBase64!!.replace("\n".toRegex(), "").replace("\\", "")
                        }
                    }

                    return fileBase64
                }

                // Runs on the main thread with whatever doInBackground returned, which is the
                // current fileBase64.
                override fun onPostExecute(result: Any?) {
                    // A null result (no media cursor, or nothing saved) hands back no image.
                    fileBase64 = result?.toString()
                    if (fileBase64 == null) return onReturnSelectingImage(null, false)

                    // Base64 results may be drawn into the tapped view. If decoding at factor 0.95
                    // runs out of memory, the same data is decoded again at 0.55. URL results are
                    // only handed on with isUrl true.
                    if (!DorterenUtilities.isValidUrl(fileBase64)) {
                        if (automaticAttach()) {
                            try {
                                (actualClicked as ImageView).setImageBitmap(getResizedBitmap(BitmapFactory.decodeByteArray(Base64.decode(fileBase64, Base64.DEFAULT), 0, Base64.decode(fileBase64, Base64.DEFAULT).size), 0.95f, 0.95f))
                            } catch (outOfMemoryError: OutOfMemoryError) {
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

            }

            // Passes the request code and intent as the two task parameters, because the anonymous
            // task reads them by index.
            task.execute(requestCode, dataIn)

        }
    }

    /**
     * This fragment is both the requester and the listener passed to DorterenHelper, so this is
     * where a grant leads to the picker.
     */
    override fun permissionAccepted() {
        alertDialog?.dismiss()
        initPhoto()
    }

    override fun permissionDenied() {
        alertDialog?.dismiss()
    }

    /**
     * Asks for camera, read-storage and write-storage permissions together under request code 16.
     * onRequestPermissionsResult treats the request as granted only if every one of them is
     * granted.
     */
    private fun requestPermission() {
        DorterenHelper.requestPermission(this,
                arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_CAMERA_AND_DOCUMENTS, this)
    }

    /**
     * Builds the picker with the activity as context. The row index a user taps goes straight to
     * toActivity, where 0 means camera and 1 means album.
     */
    fun initPhoto() {
        val stringArray = this.resources.getStringArray(getStringBasedInDeletion())
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setTitle(getString(getSelectOptionTitle()))
        builder.setNegativeButton(getString(getCancelButton())) { dialogInterface, i ->
            dialogInterface.cancel()
        }

        builder.setItems(stringArray) { dialogInterface, i ->
            dialogInterface.dismiss()
            toActivity(i)
        }
        builder.setAdapter(configDialog()) { dialogInterface, i ->
            dialogInterface.dismiss()
            toActivity(i)
        }

        alertDialog = builder.create()
        // The negative button exists only once the dialog is shown, so its colour and casing are
        // set in the show listener rather than right after create.
        alertDialog?.setOnShowListener {
            val colorButton: Int = Color.argb(255, 208, 1, 27)
            alertDialog?.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(colorButton)
            alertDialog?.getButton(DialogInterface.BUTTON_NEGATIVE)?.isAllCaps = false
        }
        alertDialog?.setCanceledOnTouchOutside(true)
        alertDialog?.show()
        alertDialog?.setOnDismissListener { dialogInterface ->
            dialogInterface?.dismiss()
        }
    }

    /**
     * Rows come in camera-then-album order, so their positions match TAKE_PHOTO (0) and
     * CHOOSE_PHOTO (1).
     */
    fun configDialog(): ListAdapter {
        val items = arrayOf(Item(getCameraString(), getCameraIcon()), Item(getAlbumString(), getAlbumIcon()))

        return object : ArrayAdapter<Item>(activity!!, android.R.layout.select_dialog_item, android.R.id.text1, items) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                val textView : TextView = view.findViewById<View>(android.R.id.text1) as TextView

                //Put the image on the TextView
                textView.setCompoundDrawablesWithIntrinsicBounds(items[position].icon!!, 0, 0, 0)

                //Add margin between image and text (support various screen densities)
                val px = (24 * resources.displayMetrics.density + 0.5f).toInt()
                textView.compoundDrawablePadding = px

                //Text size in sp
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)

                return view
            }
        }
    }

    /**
     * Launches the activity for the tapped row. Any index other than TAKE_PHOTO or CHOOSE_PHOTO
     * starts nothing.
     */
    private fun toActivity(item: Int) {
        if (item == TAKE_PHOTO) {
            // The system camera gets a new MediaStore row as its output target. The result handler
            // then finds the photo as the newest row by DATE_ADDED rather than through this URI.
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

            val values = ContentValues()
            values.put(MediaStore.Images.Media.TITLE, "")
            values.put(MediaStore.Images.Media.DESCRIPTION, "")

            val fileUri = activity?.contentResolver?.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
            if (isCustomCamera()) {
                initCamera()
            } else {
                startActivityForResult(cameraIntent, TAKE_PHOTO)
            }
        } else if (item == CHOOSE_PHOTO) {
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            // Asks for any image type through a chooser, and the result is read under
            // CHOOSE_PHOTO.
            startActivityForResult(Intent.createChooser(intent, ""), CHOOSE_PHOTO)
        }

    }

    /**
     * Scales the bitmap through a matrix and recycles the input, so callers must not use bm after
     * this call.
     */
    fun getResizedBitmap(bm: Bitmap, newWidth: Float, newHeight: Float): Bitmap {
        val width = bm.width
        val height = bm.height
        val matrix = Matrix()
        matrix.postScale(newWidth * newWidth, newHeight * newHeight)
        val resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false)
        bm.recycle()
        return resizedBitmap
    }

    /**
     * Turns a source path into a rotated, compressed JPEG written as newName in external storage.
     * It returns that file's absolute path, or "" when decoding or writing fails. It also sets
     * fileBase64 as a side effect, so callers read the image from there.
     */
    private fun saveImage(_filePath: String?, newName: String): String? {

        val ei: ExifInterface? = try {
            _filePath?.let { ExifInterface(it) }
        } catch (e: IOException) {
            null
        }
        // A missing, unreadable or non-EXIF file counts as normal orientation, so no rotation is
        // applied.
        val orientation = ei?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                ?: ExifInterface.ORIENTATION_NORMAL
        val options = BitmapFactory.Options()

        var rotatedBitmap: Bitmap? = null
        var byteArray: ByteArrayOutputStream? = null

        var compressed = false

        // URL sources are not downloaded. The URL is both the result and fileBase64, which
        // onPostExecute reports with isUrl true.
        if (DorterenUtilities.isValidUrl(_filePath)) {
            fileBase64 = _filePath
            return _filePath
        }
        fileBase64 = null

        // The first attempt decodes at full size and compresses at JPEG quality 30. compressed
        // is set only if that compression finishes. If it is not set, the sampled fallback ladder
        // below runs. A path that does not decode gives "" and no image.
        try {
            val bitmap = BitmapFactory.decodeFile(_filePath, options)
            rotatedBitmap = DorterenUtilities.rotateBitmap(bitmap, orientation) ?: return ""
            byteArray = ByteArrayOutputStream()

            try {
                rotatedBitmap!!.compress(Bitmap.CompressFormat.JPEG, 30, byteArray)
                rotatedBitmap.recycle()
                compressed = true
            } catch (outOfMemory: OutOfMemoryError) {

            }

        } catch (outOfMemory: OutOfMemoryError) {

        }

        // Fallback ladder. A plain full-size decode is tried first. On OutOfMemoryError, each rung
        // compresses a sampled bitmap at quality 50 into byteArray and then tries a full-size
        // decode again. Only when that decode also runs out of memory does the next rung run, with
        // inSampleSize falling from 8 through 7, 6, 5 and 4 to 3 and 2.
        if (!compressed) {
            try {
                val bitmap = BitmapFactory.decodeFile(_filePath)
                rotatedBitmap = DorterenUtilities.rotateBitmap(bitmap, orientation)
                byteArray = ByteArrayOutputStream()
                rotatedBitmap!!.compress(Bitmap.CompressFormat.JPEG, 30, byteArray)
            } catch (outOfMemory: OutOfMemoryError) {
                var options = BitmapFactory.Options()
                // A sample size of 8 keeps one pixel in eight along each side, so a 4000x3000
                // photo decodes as 500x375, one sixty-fourth of the pixels.
                options.inSampleSize = 8
                val bitmap = BitmapFactory.decodeFile(_filePath, options)
                rotatedBitmap = DorterenUtilities.rotateBitmap(bitmap, orientation)
                byteArray = ByteArrayOutputStream()
                rotatedBitmap!!.compress(Bitmap.CompressFormat.JPEG, 50, byteArray)
                rotatedBitmap.recycle()

                try {
                    val bitmap = BitmapFactory.decodeFile(_filePath)
                    rotatedBitmap = DorterenUtilities.rotateBitmap(bitmap, orientation)
                } catch (outOfMemory1: OutOfMemoryError) {
                    try {
                        options = BitmapFactory.Options()
                        options.inSampleSize = 7
                        val bitmap = BitmapFactory.decodeFile(_filePath, options)
                        rotatedBitmap = DorterenUtilities.rotateBitmap(bitmap, orientation)
                        byteArray = ByteArrayOutputStream()
                        rotatedBitmap!!.compress(Bitmap.CompressFormat.JPEG, 50, byteArray)
                        rotatedBitmap.recycle()

                        val bitmap1 = BitmapFactory.decodeFile(_filePath)
                        rotatedBitmap = DorterenUtilities.rotateBitmap(bitmap1, orientation)
                    } catch (outOfMemory2: OutOfMemoryError) {
                        try {
                            options = BitmapFactory.Options()
                            options.inSampleSize = 6
                            val bitmap1 = BitmapFactory.decodeFile(_filePath, options)
                            rotatedBitmap = DorterenUtilities.rotateBitmap(bitmap1, orientation)

                            byteArray = ByteArrayOutputStream()

                            rotatedBitmap!!.compress(Bitmap.CompressFormat.JPEG, 50, byteArray)
                            rotatedBitmap.recycle()

                            val bitmap2 = BitmapFactory.decodeFile(_filePath)
                            rotatedBitmap = DorterenUtilities.rotateBitmap(bitmap2, orientation)

                        } catch (outOfMemory3: OutOfMemoryError) {

                            try {
                                options = BitmapFactory.Options()
                                options.inSampleSize = 5
                                val bitmap2 = BitmapFactory.decodeFile(_filePath, options)
                                rotatedBitmap = DorterenUtilities.rotateBitmap(bitmap2, orientation)
                                byteArray = ByteArrayOutputStream()

                                rotatedBitmap!!.compress(Bitmap.CompressFormat.JPEG, 50, byteArray)
                                rotatedBitmap.recycle()

                                val bitmap3 = BitmapFactory.decodeFile(_filePath)
                                rotatedBitmap = DorterenUtilities.rotateBitmap(bitmap3, orientation)

                            } catch (outOfMemory4: OutOfMemoryError) {
                                options = BitmapFactory.Options()
                                options.inSampleSize = 4
                                val bitmap2 = BitmapFactory.decodeFile(_filePath, options)
                                rotatedBitmap = DorterenUtilities.rotateBitmap(bitmap2, orientation)
                                byteArray = ByteArrayOutputStream()

                                rotatedBitmap!!.compress(Bitmap.CompressFormat.JPEG, 50, byteArray)
                                rotatedBitmap.recycle()

                                try {
                                    val bitmap3 = BitmapFactory.decodeFile(_filePath)
                                    rotatedBitmap = DorterenUtilities.rotateBitmap(bitmap3, orientation)
                                } catch (outOfMemory5: OutOfMemoryError) {
                                    options = BitmapFactory.Options()
                                    options.inSampleSize = 3
                                    try {
                                        val bitmap3 = BitmapFactory.decodeFile(_filePath, options)
                                        rotatedBitmap = DorterenUtilities.rotateBitmap(bitmap3, orientation)
                                    } catch (outOfMemory6: OutOfMemoryError) {
                                        options = BitmapFactory.Options()
                                        options.inSampleSize = 2
                                        val bitmap3 = BitmapFactory.decodeFile(_filePath, options)
                                        rotatedBitmap = DorterenUtilities.rotateBitmap(bitmap3, orientation)
                                    }

                                }

                            }
                        }
                    }
                }

            }

        }

        // Frees whatever bitmap the ladder last decoded. The bytes to write are already held in
        // byteArray.
        rotatedBitmap?.recycle()

        try {
            val bytes = byteArray!!.toByteArray()

            // Any earlier file with the same name is deleted and then replaced, so repeated picks
            // for one guid reuse a single file.
            val file = File(Environment.getExternalStorageDirectory(), newName)

            if (file.exists()) {
                file.delete()
            }

            FileOutputStream(file.path).use { it.write(bytes) }

            // fileBase64 is set only when the write succeeds. On any exception, the method
            // returns "" and fileBase64 stays null.
            fileBase64 = DorterenUtilities.convertToBase64(file)
            return file.absolutePath

        } catch (e: Exception) {
            DorterenLogger.logError(e)
        }

        return ""

    }

    companion object {
        /**
         * These values serve as the dialog row indices, the startActivityForResult request codes
         * and the branch keys in the background task.
         */
        val TAKE_PHOTO = 0
        val CHOOSE_PHOTO = 1
        val REQUEST_CAMERA_AND_DOCUMENTS = 16

        /**
         * Each authority check compares with the standard Android provider authority and requires
         * a non-null URI.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        fun isExternalStorageDocument(uri: Uri?): Boolean {
            return "com.android.externalstorage.documents" == uri!!.authority
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        fun isDownloadedDocument(uri: Uri?): Boolean {
            return "com.android.providers.downloads.documents" == uri!!.authority
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        fun isMediaDocument(uri: Uri?): Boolean {
            return "com.android.providers.media.documents" == uri!!.authority
        }

        /**
         * Reads the _data column from the first row matching the selection. It returns null when
         * there is no cursor or no row, and it closes the cursor in every case.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        fun getDataColumn(context: Context, uri: Uri?, selection: String?,
                selectionArgs: Array<String>?): String? {

            var cursor: Cursor? = null
            val column = "_data"
            val projection = arrayOf(column)

            try {
                cursor = context.contentResolver.query(uri!!, projection, selection, selectionArgs,
                        null)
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

    /**
     * Takes the part after the colon of a document id such as "image:42", giving "42", and looks
     * that _ID up in the images table. It returns an empty path when no row matches.
     */
    private fun getRealPathFromURIAPI19(contentUri: Uri?): String? {
        val wholeID = DocumentsContract.getDocumentId(contentUri)

        // Split at colon, use second item in the array
        val id = wholeID.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]

        val column = arrayOf(MediaStore.Images.Media.DATA)

        // where id is equal to
        val sel = MediaStore.Images.Media._ID + "=?"

        val cursor = activity?.contentResolver?.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                column, sel, arrayOf(id), null)

        var filePath = ""

        val columnIndex = cursor?.getColumnIndex(column[0])

        if (cursor!!.moveToFirst()) {
            filePath = cursor.getString(columnIndex!!)
        }
        cursor.close()
        return filePath
    }

    /**
     * The loader's query runs on the calling thread. The first row's DATA column is the result, or
     * null when no cursor comes back.
     */
    fun getRealPathFromURI_API11to18(contentUri: Uri): String? {
        var result: String? = null

        val projection = arrayOf(MediaStore.Images.Media.DATA)

        val cursorLoader = CursorLoader(
                activity,
                contentUri, projection, null, null, null)

        val cursor = cursorLoader.loadInBackground()

        if (cursor != null) {
            val column_index =
                    cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            result = cursor.getString(column_index)
            cursor.close()
        }

        return result
    }

    /**
     * Chooses the document-id lookup on KitKat and later, and the CursorLoader lookup on earlier
     * versions.
     */
    fun getRealPathFromURI(contentUri: Uri): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            // Check if supports storage access framework
            return getRealPathFromURIAPI19(contentUri)
        else
            return getRealPathFromURI_API11to18(contentUri)
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    fun getDataPath(uri: Uri?): String? {

        // DocumentProvider
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(activity, uri)) {
            // ExternalStorageProvider
            if (isExternalStorageDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val type = split[0]

                // Only the primary volume is resolved. For example, "primary:DCIM/a.jpg" becomes
                // the external storage directory plus "/DCIM/a.jpg". Other volumes fall through to
                // null.
                if ("primary".equals(type, ignoreCase = true)) {
                    return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                }
            } else if (isDownloadedDocument(uri)) {

                val id = DocumentsContract.getDocumentId(uri)
                // Download document ids are parsed as numbers and appended to the public downloads
                // URI. Ids that are not numbers, such as "msf:12" or "raw:/...", give null, so the
                // picked stream is copied instead.
                val contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), id.toLongOrNull() ?: return null)

                return getDataColumn(activity as Context, contentUri, null, null)
            } else if (isMediaDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                var contentUri: Uri? = null
                val type = split[0]

                if ("image" == type) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                } else if ("video" == type) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                } else if ("audio" == type) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                }

                // The part after the colon is the row id. For example, "image:42" queries the
                // images table with _id=42.
                val selectionArgs = arrayOf(split[1])

                return getDataColumn(activity as Context, contentUri, "_id=?", selectionArgs)
            }
        } else if ("content".equals(uri!!.scheme, ignoreCase = true)) {
            return getDataColumn(activity as Context, uri, null, null)
        } else if ("file".equals(uri.scheme, ignoreCase = true)) {
            return uri.path
        }
        return null
    }

    /**
     * ArrayAdapter shows each item through toString, so text is what appears in text1, and getView
     * adds the icon.
     */
    class Item(val text: String, val icon: Int?) {

        override fun toString(): String {
            return text
        }
    }
}
