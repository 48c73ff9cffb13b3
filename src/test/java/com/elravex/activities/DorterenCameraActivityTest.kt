/*
 * Checks the camera activity under Robolectric. addBackCamera registers a fake back camera, and
 * each test calls it before building the activity from an intent with extras. The first test gives
 * the preview view a surface by hand and checks its measured size. It then opens the crop on a
 * JPEG it wrote, taps save and checks the size of the rewritten file. The second test saves
 * instance state while the crop is open, builds a fresh activity from that bundle and checks the
 * crop view holds a bitmap again.
 */
package com.elravex.activities

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.StreamConfiguration
import android.hardware.camera2.params.StreamConfigurationMap
import android.os.Bundle
import android.os.Looper
import android.view.View
import com.elravex.R
import com.elravex.widget.AutoFitTextureView
import com.elravex.widget.PhotoCropView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DorterenCameraActivityTest {

    /**
     * The Robolectric application. Its CameraManager service is where addBackCamera adds the
     * camera.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** A back camera taking 4000x3000 JPEGs, with 16:9 and 4:3 preview sizes. */
    private fun addBackCamera() {
        val blob = 0x21
        val preview = 0x22
        // The one blob size, 4000x3000, is 4:3, the same ratio as the 1440x1080 and 640x480
        // preview sizes; 1920x1080 is the only 16:9 entry.
        val sizes = arrayOf(StreamConfiguration(blob, 4000, 3000, false), StreamConfiguration(preview, 1920, 1080, false),
                StreamConfiguration(preview, 1440, 1080, false), StreamConfiguration(preview, 640, 480, false))
        // Only the first array carries sizes; every other configuration slot is empty or null.
        val map = StreamConfigurationMap(sizes, arrayOf(), arrayOf(), null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, false)
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map)
        // The camera is listed under id "0" with the characteristics set just above.
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }

    // L5
    @Test
    fun cameraPreviewFitsItsSizeAndTheCropSavesThePictureAtTheRatio() {
        addBackCamera()
        // cropRatio 2 is the ratio the saved crop must have; the first assertion block checks it
        // as width 300 over height 150.
        val intent = Intent(app, DorterenCameraActivity::class.java).putExtra("tagSelection", "front")
                .putExtra("vehicleType", "car").putExtra("canCrop", true).putExtra("cropRatio", 2)
        // setup() takes the activity through create, start and resume, so its views exist before
        // findViewById.
        val activity = Robolectric.buildActivity(DorterenCameraActivity::class.java, intent).setup().get()

        // Robolectric's TextureView never gets a surface: hand it one, as the display would.
        val texture = activity.findViewById<AutoFitTextureView>(R.id.texture)
        val surface = SurfaceTexture(0)
        texture.setSurfaceTexture(surface)
        // Reports a portrait 1080x1920 surface, as a phone display held upright would.
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, 1080, 1920)
        // Measuring at exactly 1080x1920 lets the view fit its ratio. 1080 wide at 4:3 in portrait
        // gives 1080*4/3 = 1440 high, which matches the 4000x3000 capture rather than the 16:9
        // screen.
        texture.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        assertEquals(1080 to 1440, texture.measuredWidth to texture.measuredHeight)

        // The camera gives no JPEG frame in Robolectric: the crop opens on one, as the fragment does.
        val pic = File(activity.getExternalFilesDir(null), "pic.jpg")
        // A square 300x300 JPEG, so a ratio-2 crop across the full width must come out 300x150.
        pic.outputStream().use { Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        activity.goToCrop(pic.path)
        // Runs whatever goToCrop posted, so the crop and its save button are in place before the
        // click.
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.btn_save).performClick()

        // The file is decoded from the same path, because save writes the cropped picture back
        // over the source.
        val cropped = BitmapFactory.decodeFile(pic.path)
        assertEquals(300, cropped.width)
        // A tolerance of 1 allows for rounding when the crop height is worked out from 300 / 2.
        assertEquals(150.0, cropped.height.toDouble(), 1.0)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cropRestoredAfterItsProcessWasKilledShowsThePictureAgain() {
        addBackCamera()
        val intent = Intent(app, DorterenCameraActivity::class.java).putExtra("tagSelection", "front")
                .putExtra("vehicleType", "car").putExtra("canCrop", true)
        // No cropRatio extra here, unlike the first test.
        val first = Robolectric.buildActivity(DorterenCameraActivity::class.java, intent).setup()
        val pic = File(first.get().getExternalFilesDir(null), "pic.jpg")
        pic.outputStream().use { Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        first.get().goToCrop(pic.path)
        shadowOf(Looper.getMainLooper()).idle()
        val state = Bundle()
        // The bundle is the only thing carried over, as when the process is killed and the screen
        // restored.
        first.saveInstanceState(state)

        // A new controller, not recreate(), so nothing but the saved bundle links the two
        // activities.
        val restored = Robolectric.buildActivity(DorterenCameraActivity::class.java, intent).setup(state).get()
        shadowOf(Looper.getMainLooper()).idle()

        assertNotNull(restored.findViewById<PhotoCropView>(R.id.vw_crop).bitmap)
    }
}
