/*
 * Sets up and tears down the app's process-wide mesh pieces around each screen test and gives
 * helpers to open screens, move the paused main looper and reach list rows. Each screen opened
 * through open is recorded so closeScreens can tear it down. closeScreens then releases the
 * helpers, the engine controller and the lights. idle and until move the looper clock, and until
 * also sleeps so real threads progress. lightInRoom provisions a SimulatedLights light into a room
 * through the engine. ConfigServer points BuildConfig.BASE_URL at a FirmwareServer serving one
 * config file.
 */
package com.renbevia.smartplus.presentation

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.renbevia.smartplus.BuildConfig
import com.evbenia.meshenginelib.apihelper.MeshOTAHelper
import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.manager.MeshVersionRequestManager
import com.evbenia.meshenginelib.manager.UnProvisionOtaManager
import com.renbevia.smartplus.meshmanagement.MeshConfigManager
import com.renbevia.smartplus.meshmanagement.MeshEngineBLEManager
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.TLMeshEngine
import com.renbevia.smartplus.meshmanagement.TeLinkEngineBLEAssistant
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import standin.firmware.FirmwareServer
import standin.lights.SimulatedLights

/**
 * What the screen tests share. The application and its engine are built anew for each test, while
 * the app's process-wide pieces (the scan listener, the OTA and version helpers, the scan flag) are
 * set up once per process, so they are set up again here; the screens a test opened are closed.
 */
abstract class ScreenTest {
    /**
     * A getter, so each access reads whatever engine MeshEngineManager.shared holds at that
     * moment.
     */
    val engine get() = MeshEngineManager.shared.mEngine
    /**
     * Controllers of every screen built by open during the test, in opening order; closeScreens
     * walks this list.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    @Before
    fun startScreens() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Removing before adding keeps the shared assistant from being registered twice for
        // device-found events across tests.
        MeshCore.getInstance().removeEventListener(TeLinkEngineBLEAssistant.shared)
        MeshCore.getInstance().addEventListener("com.telink.ble.mesh.EVENT_TYPE_DEVICE_FOUND", TeLinkEngineBLEAssistant.shared)
        MeshEngineBLEManager.shared.stopBLEScan()
    }

    @After
    fun closeScreens() {
        // runCatching lets every screen be torn down even if one throws, so the releases below
        // still run.
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        MeshEngineBLEManager.shared.stopBLEScan()
        MeshOTAHelper.release()
        MeshVersionRequestManager.release()
        UnProvisionOtaManager.release()
        // Runs after the screens are closed, so their own teardown happens while the controller
        // and lights still exist.
        TLMeshEngine.getInstance().destroyController()
        SimulatedLights.clear()
    }

    /**
     * Runs main-looper tasks due within the next ms of looper time; with the default 0 it runs
     * only what is already due.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets real threads (HTTP, background work) run while the main looper's clock moves on. */
    fun until(condition: () -> Boolean) {
        // Up to 201 checks, each failed one sleeping 50 ms of real time and advancing the looper
        // 100 ms, so it waits at most about 10 s real and 20 s looper time. It returns silently on
        // timeout, so the caller's assertion reports the failure.
        for (i in 0..200) if (condition()) return else { Thread.sleep(50); idle(100) }
    }

    fun <T : Activity> open(screen: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(screen, intent).setup().also { screens += it; idle(100) }

    /** The screen the app started last, opened. */
    inline fun <reified T : Activity> next(): T =
        open(T::class.java, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()).get()

    fun Activity.row(list: Int, position: Int = 0): View =
        idle(100).let { findViewById<RecyclerView>(list)!!.findViewHolderForAdapterPosition(position)!!.itemView }

    fun Activity.row(list: Int, position: Int, id: Int): View = row(list, position).findViewById(id)!!

    /** Types a name into the name dialog now showing and saves it. */
    fun typeName(name: String) {
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The latest AlertDialog must hold an EditText with id android.R.id.edit; the positive
        // button saves as a user would.
        dialog.findViewById<EditText>(android.R.id.edit)!!.setText(name)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** A room holding a simulated light provisioned under the given name. */
    fun lightInRoom(lightName: String, mac: String, name: String, room: String = "Kitchen"): SimulatedLights.Light {
        engine.createGroup("SYLVANIA_ALL_DEVICE_GROUP")
        engine.createGroup(room)
        val light = SimulatedLights.addLight(lightName, mac, SimulatedLights.Kind.HSL_CTL)
        engine.startScanMeshDevice()
        idle(100)
        // Provisioning asks for the light by the name-based UUID of its deviceUUID bytes after a
        // scan idled for 100 ms; the result callback is ignored, so failures show only in later
        // assertions.
        engine.provisionDevice(room, UUID.nameUUIDFromBytes(light.deviceUUID), name) { _, _ -> }
        idle(100)
        return light
    }
}

/** The config server stand-in serving one meshconfig.json; clear() puts the shared config back to its defaults for later tests. */
class ConfigServer(json: String) {
    /**
     * A fresh temporary directory per ConfigServer, so each one serves its own file.
     */
    private val folder: File = Files.createTempDirectory("cfg").toFile()

    init {
        File(folder, "meshconfig.json").writeText(json)
        BuildConfig.BASE_URL = FirmwareServer.start(folder, 0)
    }

    fun clear() {
        File(folder, "meshconfig.json").writeText("{}")
        // The served file is emptied to {} and the config requested again, blocking until done, so
        // MeshConfigManager no longer holds this test's values.
        runBlocking { MeshConfigManager.requestMeshConfig() }
    }
}
