/*
 * Drives FirmwareUpdateActivity, GoogleHomeActivity and AppleHomeKitActivity over SimulatedLights
 * and a FirmwareServer whose folder the tests fill as they go. firmware() writes images under
 * <channel>/<model> with the version in the file name and in bytes 2..4. A light's firmwareVersion
 * becomes those bytes once an update lands. Tests provision lights with lightInRoom, open a
 * screen, tap a row or Update All, and wait with until. SimulatedLights.otaStepMillis slows
 * updates so a cancel lands mid-update.
 */
package com.renbevia.smartplus.presentation.refactor_view.firmware

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renbevia.smartplus.BuildConfig
import com.renbevia.smartplus.R
import com.renbevia.smartplus.presentation.ScreenTest
import com.renbevia.smartplus.presentation.refactor_view.applehomekit.AppleHomeKitActivity
import com.renbevia.smartplus.presentation.refactor_view.onboarding.googlehome.GoogleHomeActivity
import com.renbevia.smartplus.utils.Constants
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import standin.firmware.FirmwareServer
import standin.lights.SimulatedLights
import standin.lights.SimulatedLights.Kind

/** Firmware updates of mesh lights, and the Google Home and HomeKit firmware put on lights, through their screens. */
@RunWith(RobolectricTestRunner::class)
class FirmwareUpdateTest : ScreenTest() {
    private val folder = Files.createTempDirectory("fw").toFile()

    /** Serves firmware of a model on a channel; the image carries the version in bytes 2..4. */
    private fun firmware(channel: String, model: String, vararg version: Byte) {
        File(folder, "$channel/$model").mkdirs()
        // For channel mesh, model T-A60 and version 1,2,0 this writes
        // mesh/T-A60/renbevia-a60_1.2.0.bin, 64 bytes with 1,2,0 at indexes 2..4 and zeros
        // elsewhere.
        File(folder, "$channel/$model/renbevia-a60_${version.joinToString(".")}.bin")
            .writeBytes(ByteArray(64).also { version.copyInto(it, 2) })
    }

    @Before
    fun setUp() {
        BuildConfig.BASE_URL = FirmwareServer.start(folder, 0)
        // Both base URLs reach the same server.
        BuildConfig.BASE_URL_2 = BuildConfig.BASE_URL
    }

    /** Waits until the first row is upgrading, then cancels through the screen's Cancel, confirmed. */
    private fun FirmwareUpdateActivity.cancelWhileTheFirstRowUpgrades() {
        val upgrading = getString(R.string.text_upgrading)
        // Waiting for the upgrading text makes the cancel land during an update, not before one
        // starts.
        until { (row(R.id.rvUpdateDeviceList, 0, R.id.tvUpdateStatus) as TextView).text.toString() == upgrading }
        findViewById<View>(R.id.tvFirmwareCancel)!!.performClick()
        idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // 15 s of looper time lets the work that follows the confirmed cancel finish.
        idle(15000)
    }

    @Test
    fun meshLightUpdatedFromTheListThenAnUpdateCancelled() {
        val light = lightInRoom("T-A60-01", "AA:00:00:00:00:01", "Lamp")
        firmware("mesh", "T-A60", 1, 2, 0)
        val screen = open(FirmwareUpdateActivity::class.java).get()
        screen.row(R.id.rvUpdateDeviceList, 0, R.id.rlDeviceListItem).performClick()
        until { light.firmwareVersion.contentEquals(byteArrayOf(1, 2, 0)) }
        assertArrayEquals(byteArrayOf(1, 2, 0), light.firmwareVersion)

        // A newer 1.3.0 image and one-second OTA steps keep the second update running when it is
        // cancelled; the light keeps 1.2.0.
        firmware("mesh", "T-A60", 1, 3, 0)
        SimulatedLights.otaStepMillis = 1000
        screen.row(R.id.rvUpdateDeviceList, 0, R.id.rlDeviceListItem).performClick()
        screen.cancelWhileTheFirstRowUpgrades()
        assertArrayEquals(byteArrayOf(1, 2, 0), light.firmwareVersion)
    }

    @Test
    fun failedDownloadThenRetried() {
        val light = lightInRoom("T-A60-01", "AA:00:00:00:00:01", "Lamp")
        // listed by the server but not a file it serves, so the download fails
        val image = File(folder, "mesh/T-A60/renbevia-a60_1.2.0.bin").apply { mkdirs() }
        val screen = open(FirmwareUpdateActivity::class.java).get()
        screen.row(R.id.rvUpdateDeviceList, 0, R.id.rlDeviceListItem).performClick()
        val failed = screen.getString(R.string.label_download_failed)
        until { (screen.row(R.id.rvUpdateDeviceList, 0, R.id.tvUpdateStatus) as TextView).text.toString() == failed }

        // The directory is removed and a real image written at the same path, so the retry
        // downloads it.
        image.delete()
        firmware("mesh", "T-A60", 1, 2, 0)
        screen.row(R.id.rvUpdateDeviceList, 0, R.id.rlDeviceListItem).performClick()
        until { light.firmwareVersion.contentEquals(byteArrayOf(1, 2, 0)) }
        assertArrayEquals(byteArrayOf(1, 2, 0), light.firmwareVersion)
    }

    /**
     * Shown text of every TextView under this view, depth first; hidden views are skipped, so a
     * dismissed message no longer counts.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> if (isShown) listOf(text.toString()) else emptyList()
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    @Test
    fun updateAllCancelledDuringTheFirstLightThenRunToTheEnd() {
        val lamp = lightInRoom("T-A60-01", "AA:00:00:00:00:01", "Lamp")
        val desk = lightInRoom("T-A60-02", "AA:00:00:00:00:02", "Desk")
        val spot = lightInRoom("T-BR30-03", "AA:00:00:00:00:03", "Spot")
        val lights = listOf(lamp, desk, spot)
        firmware("mesh", "T-A60", 1, 2, 0)
        firmware("mesh", "T-BR30", 1, 0, 0)
        val screen = open(FirmwareUpdateActivity::class.java).get()
        SimulatedLights.otaStepMillis = 1000
        screen.findViewById<View>(R.id.tvFirmwareUpdateAll)!!.performClick()
        screen.cancelWhileTheFirstRowUpgrades()
        // Cancelled during the first light, so no light got new firmware: all three stay at 1.0.0.
        lights.forEach { assertArrayEquals(byteArrayOf(1, 0, 0), it.firmwareVersion) }

        // one light checked on its own afterwards: the cancelled lights do not follow it
        SimulatedLights.otaStepMillis = 0
        // One row checked with no OTA delay: the latest-firmware message appears, no row shows
        // progress, and no light changes.
        screen.row(R.id.rvUpdateDeviceList, 2, R.id.rlDeviceListItem).performClick()
        val latest = screen.getString(R.string.device_on_latest_firmware)
        until { latest in screen.window.decorView.texts() }
        assertTrue((0..2).none { screen.row(R.id.rvUpdateDeviceList, it, R.id.cvDeviceProgressContainer).isShown })
        lights.forEach { assertArrayEquals(byteArrayOf(1, 0, 0), it.firmwareVersion) }
        idle(15000)
        // After 15 s of looper time the message is no longer shown.
        assertFalse(latest in screen.window.decorView.texts())

        screen.findViewById<View>(R.id.tvFirmwareUpdateAll)!!.performClick()
        until { latest in screen.window.decorView.texts() }
        // Update All runs to the end this time: both T-A60 lights reach the served 1.2.0, and the
        // T-BR30 light stays on 1.0.0, which is what is served for it.
        assertEquals(listOf("1.2.0", "1.2.0", "1.0.0"), lights.map { it.firmwareVersion.joinToString(".") })
    }

    /**
     * Adds one light, opens the screen, waits 2000 ms of looper time for its rows, taps the first
     * row's button, then waits until the light reports 2.0.1, the version both callers serve.
     */
    private fun enable(screen: Class<out Activity>, list: Int, button: Int): SimulatedLights.Light {
        val light = SimulatedLights.addLight("T-Bulb-01", "AA:00:00:00:00:02", Kind.HSL_CTL)
        open(screen).get().also { idle(2000) }.row(list, 0, button).performClick()
        until { light.firmwareVersion.contentEquals(byteArrayOf(2, 0, 1)) }
        return light
    }

    @Test
    fun googleHomeFirmwarePutOnALight() {
        firmware("google", "T-Bulb", 2, 0, 1)
        val light = enable(GoogleHomeActivity::class.java, R.id.recyclerViewGoogleHome, R.id.buttonCheckForLight)
        assertArrayEquals(byteArrayOf(2, 0, 1), light.firmwareVersion)
    }

    @Test
    fun homeKitDownloadReportedDoneWithoutItsFileFreesTheScreen() {
        SimulatedLights.addLight("T-Bulb-01", "AA:00:00:00:00:02", Kind.HSL_CTL)
        val screen = open(AppleHomeKitActivity::class.java).get().also { idle(2000) }
        screen.row(R.id.recyclerAppleDevice, 0, R.id.buttonAppleEnable).performClick()
        // A completed download whose file does not exist; the screen must still clear the working
        // flag and re-enable pull-to-refresh.
        screen.mViewModel.sendProgressUpdate.value = Triple(100, Constants.DOWNLOAD_COMPLETED, File(folder, "gone.bin").path)
        assertFalse(Constants.isWorkingWithDevice)
        assertTrue(screen.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)!!.isEnabled)
    }

    @Test
    fun homeKitFirmwarePutOnALight() {
        firmware("homekit", "T-Bulb", 2, 0, 1)
        val light = enable(AppleHomeKitActivity::class.java, R.id.recyclerAppleDevice, R.id.buttonAppleEnable)
        assertArrayEquals(byteArrayOf(2, 0, 1), light.firmwareVersion)
    }
}
