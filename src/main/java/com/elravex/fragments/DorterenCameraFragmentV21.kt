package com.elravex.fragments

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import com.elravex.R
import com.elravex.activities.DorterenCameraActivity
import com.elravex.common.DorterenLogger
import com.elravex.widget.AutoFitTextureView
import java.io.File
import java.io.FileOutputStream

/**
 * Camera2 screen of DorterenCameraActivity: the back camera's preview on an AutoFitTextureView
 * and a button that takes a JPEG. The picture is written to pic.jpg in the app's external files
 * directory and handed back to the caller as the "filePath" extra; when the starting intent's
 * canCrop is set, DorterenPhotoCropFragment opens on it first and saves its crop over the same
 * file before the activity finishes.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class DorterenCameraFragmentV21 : DorterenFragment() {

    private var textureView: AutoFitTextureView? = null
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var imageReader: ImageReader? = null
    private var previewSize: Size? = null
    private var sensorOrientation = 0

    /**
     * The camera calls back on this thread, so the main thread never waits on the camera or the
     * file write.
     */
    private var backgroundThread: HandlerThread? = null
    private var backgroundHandler: Handler? = null

    override fun useMaterialDialogTheme(): Boolean {
        return false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dorteren_fragment_camera, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        textureView = view.findViewById(R.id.texture)
        view.findViewById<View>(R.id.btn_take_picture)!!.setOnClickListener { takePicture() }
    }

    override fun onResume() {
        super.onResume()
        // The thread lives from onResume to onPause, and a new one is made on each resume.
        backgroundThread = HandlerThread("DorterenCamera").also { it.start() }
        backgroundHandler = Handler(backgroundThread!!.looper)

        // Once the view has come back from the background its surface is still there; the first
        // time, the camera opens when the surface is ready.
        if (textureView!!.isAvailable) {
            openCamera()
        } else {
            textureView!!.surfaceTextureListener = surfaceTextureListener
        }
    }

    override fun onPause() {
        // The camera closes while its handler thread is still running, before the thread is told
        // to quit.
        closeCamera()
        backgroundThread?.quitSafely()
        backgroundThread = null
        backgroundHandler = null
        super.onPause()
    }

    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
            openCamera()
        }

        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

        // Returning true lets the TextureView release the SurfaceTexture itself.
        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture) = true

        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
    }

    /**
     * Opens the first back-facing camera (or the first camera there is). The JPEG is the largest
     * size the camera offers, and the preview the largest of the same shape that is not bigger
     * than 1920x1080. The caller asked for the camera permission before starting the activity.
     */
    @SuppressLint("MissingPermission")
    private fun openCamera() {
        val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            val cameraId = manager.cameraIdList.firstOrNull {
                manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
            } ?: manager.cameraIdList.firstOrNull()
            if (cameraId == null) {
                DorterenLogger.logWarning(activity, "Camera", "No camera found")
                return
            }

            val characteristics = manager.getCameraCharacteristics(cameraId)
            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0

            // Sizes are compared by area, counted as a Long.
            val largest = map.getOutputSizes(ImageFormat.JPEG).maxByOrNull { it.width.toLong() * it.height }!!
            // A maxImages of 2 lets one image be held while the next arrives. savePicture closes
            // every image it acquires, so the reader does not run out.
            imageReader = ImageReader.newInstance(largest.width, largest.height, ImageFormat.JPEG, 2).apply {
                setOnImageAvailableListener({ reader -> savePicture(reader) }, backgroundHandler)
            }

            val previewSizes = map.getOutputSizes(SurfaceTexture::class.java)
            // Same shape is tested by cross-multiplying, so 1440x1080 matches 4032x3024 (1440 *
            // 3024 = 1080 * 4032). With no match, the first size offered is used.
            previewSize = previewSizes
                .filter { it.width <= 1920 && it.height <= 1080 && it.width * largest.height == it.height * largest.width }
                .maxByOrNull { it.width.toLong() * it.height } ?: previewSizes[0]

            // The sizes are given landscape; a portrait screen shows them turned.
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                textureView!!.setAspectRatio(previewSize!!.width, previewSize!!.height)
            } else {
                textureView!!.setAspectRatio(previewSize!!.height, previewSize!!.width)
            }

            // Camera callbacks come on backgroundHandler, which onResume set before the camera
            // opens.
            manager.openCamera(cameraId, stateCallback, backgroundHandler)
        } catch (e: Exception) {
            DorterenLogger.logError(e)
        }
    }

    private val stateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            cameraDevice = camera
            startPreview()
        }

        override fun onDisconnected(camera: CameraDevice) {
            camera.close()
            cameraDevice = null
        }

        override fun onError(camera: CameraDevice, error: Int) {
            camera.close()
            cameraDevice = null
            // activity is null once the fragment has detached.
            activity?.finish()
        }
    }

    private fun startPreview() {
        try {
            val texture = textureView!!.surfaceTexture!!
            // The buffer must take the chosen preview size, which the texture does not have by
            // default.
            texture.setDefaultBufferSize(previewSize!!.width, previewSize!!.height)
            val surface = Surface(texture)
            val request = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(surface)
                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            }

            @Suppress("DEPRECATION")
            cameraDevice!!.createCaptureSession(listOf(surface, imageReader!!.surface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    // The camera may have been closed by onPause while the session was being
                    // configured.
                    if (cameraDevice == null) return
                    captureSession = session
                    try {
                        session.setRepeatingRequest(request.build(), null, backgroundHandler)
                    } catch (e: Exception) {
                        DorterenLogger.logError(e)
                    }
                }

                override fun onConfigureFailed(session: CameraCaptureSession) {
                    DorterenLogger.logWarning(activity, "Camera", "Preview configuration failed")
                }
            }, backgroundHandler)
        } catch (e: Exception) {
            DorterenLogger.logError(e)
        }
    }

    /**
     * One still capture into the ImageReader. The JPEG's EXIF orientation tells how the phone was
     * held, and the photo screens turn the picture upright by it.
     */
    private fun takePicture() {
        val camera = cameraDevice ?: return
        val session = captureSession ?: return
        try {
            // rotation is 0..3, so deviceDegrees is 0, 90, 180 or 270. Adding 360 keeps the
            // orientation non-negative before the %. For example, sensor 90 gives 90 at rotation 0
            // and 0 at rotation 1.
            val deviceDegrees = activity.windowManager.defaultDisplay.rotation * 90
            val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                addTarget(imageReader!!.surface)
                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                set(CaptureRequest.JPEG_ORIENTATION, (sensorOrientation - deviceDegrees + 360) % 360)
            }
            session.capture(request.build(), null, backgroundHandler)
        } catch (e: Exception) {
            DorterenLogger.logError(e)
        }
    }

    /**
     * Runs on the background thread: writes the JPEG, then hands it on from the main thread.
     */
    private fun savePicture(reader: ImageReader) {
        // acquireNextImage returns null when no image is waiting.
        val image = reader.acquireNextImage() ?: return
        val host = activity as? DorterenCameraActivity
        if (host == null) {
            // The image is closed on every path so that its slot in the reader is freed.
            image.close()
            return
        }
        val file = File(host.getExternalFilesDir(null), "pic.jpg")
        try {
            val buffer = image.planes[0].buffer
            val bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)
            FileOutputStream(file).use { it.write(bytes) }
        } catch (e: Exception) {
            DorterenLogger.logError(e)
            // A failed write hands nothing back, and finally still closes the image.
            return
        } finally {
            image.close()
        }

        // This runs on the background thread, so the activity calls are posted to the main thread.
        host.runOnUiThread { returnPicture(host, file) }
    }

    /**
     * The result is set before the crop screen opens too: the crop saves over the same file, so
     * the caller reads the cropped picture when the activity finishes.
     */
    private fun returnPicture(host: DorterenCameraActivity, file: File) {
        host.setResult(Activity.RESULT_OK, Intent().putExtra("filePath", file.absolutePath))
        if (host.intent.getBooleanExtra("canCrop", false)) {
            host.goToCrop(file.absolutePath)
        } else {
            host.finish()
        }
    }

    private fun closeCamera() {
        // The session closes before its device, and the reader closes after nothing can capture
        // into it.
        captureSession?.close()
        captureSession = null
        cameraDevice?.close()
        cameraDevice = null
        imageReader?.close()
        imageReader = null
    }

    companion object {
        /**
         * tagSelection and vehicleType are the picture's tag and the "vehicleType" extra of the
         * caller; they are kept in the arguments, and the capture does not depend on them. The
         * fragment reaches its DorterenCameraActivity through getActivity(), which also holds
         * after the framework recreates it, so activity is not kept.
         */
        @Suppress("UNUSED_PARAMETER")
        fun newInstance(tagSelection: String, vehicleType: String, activity: DorterenCameraActivity) =
            DorterenCameraFragmentV21().apply {
                // The arguments are kept when the framework recreates the fragment.
                arguments = Bundle().apply {
                    putString("tagSelection", tagSelection)
                    putString("vehicleType", vehicleType)
                }
            }
    }
}
