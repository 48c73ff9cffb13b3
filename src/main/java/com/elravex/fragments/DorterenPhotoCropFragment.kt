/*
 * Loads an image from a file path into a PhotoCropView and, on save, writes the view's bitmap to
 * pic.jpg in the app's external files directory before finishing the activity. newInstance puts
 * the path in both a field and the arguments and retains the instance. As a result, onViewCreated
 * loads the bitmap only when none is held, and reuses the one already loaded when the view is
 * rebuilt. The crop ratio comes from the activity intent's "cropRatio" extra, defaulting to 1.
 * onDestroy recycles the loaded bitmap.
 */
package com.elravex.fragments

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.elravex.R
import com.elravex.common.DorterenUtilities
import com.elravex.widget.PhotoCropView
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class DorterenPhotoCropFragment : DorterenFragment() {
    private var drawable :BitmapDrawable? = null
    internal var filePath: String? = null
    private var imageToCrop: Bitmap? = null
    private var photoCropView: PhotoCropView? = null
    private var delegate: PhotoEditActivityDelegate? = null
    private var bitmapKey: String? = null
    private var doneButtonPressed = false
    private var sameBitmap = false

    interface PhotoEditActivityDelegate {
        fun didFinishEdit(bitmap: Bitmap)
    }

    override fun useMaterialDialogTheme(): Boolean {
        return false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dorteren_image_crop, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // getView() is non-null here because onViewCreated runs after onCreateView returned the
        // inflated layout.
        photoCropView = getView()!!.findViewById<View>(R.id.vw_crop) as PhotoCropView
        photoCropView!!.setAspectRatio(activity!!.intent.getIntExtra("cropRatio", 1))

        // saveFile only logs its failures, so the activity finishes even when nothing was written.
        getView()!!.findViewById<Button>(R.id.btn_save).setOnClickListener {
            saveFile()
            activity!!.finish()
        }


        // A retained instance keeps imageToCrop across view recreation, which skips the reload.
        if (imageToCrop == null) {
            // A missing path, missing file or failed decode leaves the crop view empty with no
            // message. A fragment restored by the system reads the path from its arguments.
            val path =  filePath ?: arguments?.getString("filePath") ?: return
            val file = File(path)
            if (!file.exists()) {
                return
            }

            // The longer display side is passed for both size arguments of loadBitmap; for
            // example, a 1080×1920 screen gives 1920.
            val size = Math.max(activity!!.windowManager.defaultDisplay.width, activity!!.windowManager.defaultDisplay.height).toFloat()
            imageToCrop = DorterenUtilities.loadBitmap(path, null, size, size, false, activity!!)
            if (imageToCrop == null) {
                return
            }
        }

        (getView()!!.findViewById<View>(R.id.vw_crop) as PhotoCropView).setImageToCrop(imageToCrop)
    }

    private fun saveFile() {
        var fileOutputStream: FileOutputStream? = null
        try {
            // Every save overwrites the same file.
            val file = File(activity!!.getExternalFilesDir(null), "pic.jpg")
            fileOutputStream = FileOutputStream(file.absolutePath)

            // Written as a JPEG at full quality, as the file name says.
            photoCropView!!.bitmap!!.compress(
                Bitmap.CompressFormat.JPEG, 100, fileOutputStream
            )
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                // Closed in finally, so the stream is released even when compress throws.
                fileOutputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (bitmapKey != null) {
            bitmapKey = null
        }
        // bitmapKey is always null at this point, so the bitmap is recycled whenever one is held
        // and sameBitmap is false.
        if (bitmapKey == null && imageToCrop != null && !sameBitmap) {
            imageToCrop!!.recycle()
            imageToCrop = null
        }
        drawable = null
    }


    companion object {
        private val done_button = 1

        fun newInstance(filePath: String) =
            DorterenPhotoCropFragment().apply {
                this.filePath = filePath
                arguments = Bundle().apply { putString("filePath", filePath) }
                // Retaining the instance keeps filePath and the decoded bitmap through
                // configuration changes.
                this.retainInstance = true
            }
    }
}
