package com.dorteren.gift.secret

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import mailservice.MailServer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.file.Paths
import kotlin.system.exitProcess

/**
 * The app's start on its host here, Robolectric: the manifest's launcher activity is launched with
 * the real BaseApp, the mail service stand-in runs on a local port with the app pointed at it, and
 * each activity that the app shows is printed and saved as a picture in target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val server = MailServer(Paths.get("target", "outbox"))
        // Port 0 lets the server take a free port. The property is set before the first activity
        // is built, so the app uses the port the server bound.
        System.setProperty("secretgift.api.url", "http://127.0.0.1:${server.start(0)}/")
        val screens = File("target", "screens").apply { mkdirs() }
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var shown = 0
        // The loop ends when a screen opens none of the app's own screens within 10 s.
        while (intent != null) {
            val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
            println(activityClass.name)
            save(activity, File(screens, "${++shown}-${activityClass.simpleName}.png"))
            intent = nextStarted(activity)
        }
        server.stop()
    }

    /**
     * Waits, letting the main looper run, for the activity to open the next of the app's own screens
     * (the splash's delay); what it starts outside the app, such as the permission request, is passed over.
     */
    private fun nextStarted(activity: Activity): Intent? {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // generateSequence drains the started intents until none is left, and the first one in
            // the app's package is taken.
            generateSequence { shadowOf(activity).nextStartedActivity }
                .firstOrNull { it.component?.packageName == activity.packageName }?.let { return it }
            Thread.sleep(100)
        }
        return null
    }

    private fun save(activity: Activity, file: File) {
        val view = activity.window.decorView
        // A view that was never laid out has size 0, which createBitmap refuses, so at least 1x1
        // is used.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            // The exit code is 0 only when every test passed.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
