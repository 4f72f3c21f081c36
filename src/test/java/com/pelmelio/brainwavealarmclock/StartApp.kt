/*
 * Runs MainActivity under Robolectric's native graphics mode, so that drawing a view into a Bitmap
 * renders real pixels, then saves the activity's decor view and, if a dialog is showing, that
 * dialog's decor view as PNG files.
 */
package com.pelmelio.brainwavealarmclock

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The README's start command, not one of the tests: opens MainActivity as the launcher does and
 * writes PNG screenshots of the screen and of the dialog on top under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        screenshot(activity.window.decorView, "main-screen")
        // With no dialog showing, only the main screen is saved.
        ShadowDialog.getLatestDialog()?.let { screenshot(it.window!!.decorView, "dialog") }
    }

    private fun screenshot(view: View, name: String) {
        // Sized to the laid-out view; a width or height of zero makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The relative path resolves against the working directory, and opening the stream fails
        // if target/ does not exist.
        val file = File("target/$name.png")
        // PNG is lossless, so the quality argument of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: " + file.absolutePath)
    }
}
