/*
 * Drives AddDeviceActivity against SimulatedLights, a local FirmwareServer and CloudStandIn. setUp
 * points both base URLs at the server, creates and logs in a cloud user, stores its id in default
 * preferences and creates the groups. Each test opens the screen for Kitchen and taps buttons on
 * the first row. Provisioning, renaming, the blink test, firmware download and an upload error
 * raised off the main thread are checked through the light's state, the engine's groups and the
 * cloud records.
 */
package com.renbevia.smartplus.presentation.refactor_view.adddevice

import android.content.Intent
import androidx.preference.PreferenceManager
import co.yonomi.thincloud.tcsdk.thincloud.CloudStandIn
import co.yonomi.thincloud.tcsdk.thincloud.models.Device
import com.google.gson.JsonObject
import com.renbevia.smartplus.BuildConfig
import com.renbevia.smartplus.R
import com.renbevia.smartplus.api.ITCManagerCallback
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.presentation.ScreenTest
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.room.DeviceEntity
import com.renbevia.smartplus.utils.Constants
import java.io.File
import java.nio.file.Files
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.firmware.FirmwareServer
import standin.lights.SimulatedLights
import standin.lights.SimulatedLights.Kind

/** Adding lights to a room through AddDeviceActivity, over simulated lights, the firmware server and the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class AddDeviceTest : ScreenTest() {
    private val email = "ann@example.com"
    /**
     * Temporary firmware folder for this test, served by the server started in setUp.
     */
    private val folder = Files.createTempDirectory("fw").toFile()

    @Before
    fun setUp() {
        BuildConfig.BASE_URL = FirmwareServer.start(folder, 0)
        // Both base URLs reach the same server.
        BuildConfig.BASE_URL_2 = BuildConfig.BASE_URL
        CloudStandIn.reset()
        val userId = CloudStandIn.addUser(email, "Secret1!")
        // commit writes synchronously, so the id is stored before login and before the screen
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("user_id", userId).commit()
        ThinCloudManager.loginUser(email, "Secret1!", object : ITCManagerCallback {
            override fun responseSuccess(cmd: String, obj: Any?) {}
            override fun responseError(cmd: String, code: Int, message: String?) {}
        })
        engine.createGroup("SYLVANIA_ALL_DEVICE_GROUP")
        engine.createGroup("Kitchen")
    }

    private fun addDevice() =
        open(AddDeviceActivity::class.java, Intent().putExtra(Constants.ROOM_NAME, "Kitchen")).get().also { idle(2000) }

    @Test
    fun lightProvisionedIntoTheRoomRenamedTestedAndUploaded() {
        val light = SimulatedLights.addLight("T-Bulb", "AA:00:00:00:00:01", Kind.HSL_CTL)
        val screen = addDevice()
        screen.row(R.id.rvAddDeviceList, 0, R.id.ivProvisionDevice).performClick()
        // Done once the uploaded network file names the light T-Bulb-0001, its name with a -0001
        // suffix.
        until { CloudStandIn.file(email, "meshNetwork")?.contains("T-Bulb-0001") == true }
        assertTrue(light.isProvisioned)
        assertEquals(listOf("T-Bulb-0001"), engine.getGroupComponent("Kitchen"))

        // the light's cloud record, kept locally under its cloud id as the account sync keeps it
        ThinCloudManager.createDevice(Device().custom(JsonObject().apply { addProperty("deviceMeshName", "T-Bulb-0001") }))
        idle()
        AppDatabase.instance.deviceDao.deleteAllDevices()
        // The local table holds only this device, under the id the cloud gave it.
        AppDatabase.instance.deviceDao.insertDevice(DeviceEntity().apply { deviceId = CloudStandIn.devices(email).single().deviceId(); deviceName = "T-Bulb-0001" })
        screen.row(R.id.rvAddDeviceList, 0, R.id.tvRenameDevice).performClick()
        // Desk keeps the suffix as Desk-0001 in the mesh, while the cloud record's name becomes
        // plain Desk.
        typeName("Desk")
        until { CloudStandIn.file(email, "meshNetwork")!!.contains("Desk-0001") }
        assertEquals(listOf("Desk-0001"), engine.getGroupComponent("Kitchen"))
        assertEquals("Desk", CloudStandIn.devices(email).single().custom()["name"]?.asString)

        screen.row(R.id.rvAddDeviceList, 0, R.id.llTestLayout).performClick()
        // The blink: off 600 ms after the tap, back on by 3600 ms.
        idle(600)
        assertEquals(0, light.onOff)
        idle(3000)
        assertEquals(1, light.onOff)
    }

    @Test
    fun meshFirmwareDownloadedAndPutOnALightWithOtherFirmware() {
        File(folder, "mesh/T-Bulb").mkdirs()
        // 64 bytes with bytes 2 and 3 set to 1 and 2 and byte 4 left 0, so the image carries
        // 1.2.0, as its name says.
        File(folder, "mesh/T-Bulb/renbevia-a60_1.2.0.bin").writeBytes(ByteArray(64).also { it[2] = 1; it[3] = 2 })
        // Named T-Bulb-G while the served folder is T-Bulb; the update must still reach it.
        val light = SimulatedLights.addLight("T-Bulb-G", "AA:00:00:00:00:02", Kind.HSL_CTL)
        val screen = addDevice()
        screen.row(R.id.rvAddDeviceList, 0, R.id.ivDownloadFirmware).performClick()
        until { light.firmwareVersion.contentEquals(byteArrayOf(1, 2, 0)) }
        assertArrayEquals(byteArrayOf(1, 2, 0), light.firmwareVersion)
        // The download is kept under filesDir as mesh/<light name>.bin.
        assertTrue(File(screen.filesDir, "mesh/T-Bulb-G.bin").exists())
    }

    @Test
    fun uploadErrorReportedOffTheMainThread() {
        val model = AddDeviceViewModel(RuntimeEnvironment.getApplication())
        var failure: Throwable? = null
        // Called on a plain thread that is joined; anything it throws there is caught into failure
        // instead of lost.
        thread { try { model.responseError("putNetworkFile", 503, "Service unavailable") } catch (e: Throwable) { failure = e } }.join()
        idle()
        assertNull(failure)
        // Read after idle, so a value posted from the background thread has reached the main
        // thread.
        assertEquals(false, model.mPut.value)
    }
}
