/*
 * Boots the application declared in the manifest and launches whatever activity the package's
 * launch intent names. It checks that this is the onboarding screen, then draws it into a PNG
 * image.
 */
package com.renbevia.smartplus

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.renbevia.smartplus.presentation.refactor_view.onboarding.OnBoardingActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

/** The start: the application from the manifest, then its launcher activity; saves target/start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is SmartPlusApplication)
        // Bluetooth is switched on before launch so the first screen sees an enabled adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity is OnBoardingActivity)
        val root = activity.window.decorView
        // createBitmap throws on a zero width or height, so this step also fails if the window was
        // never laid out.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // The path is relative to the working directory the tests run in.
        FileOutputStream("target/start.png").use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
