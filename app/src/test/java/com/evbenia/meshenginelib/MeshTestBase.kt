/*
 * Gives each engine test a fresh engine and empty SimulatedLights. start brings up storage, then
 * the core, the service and the component manager, and hooks in the recorder; stop releases every
 * manager and helper, then tears the engine down in reverse order. Tests may call stop and start
 * partway through to mimic a restart over stored data. Tests call idle to run the main looper,
 * where engine callbacks arrive.
 */
package com.evbenia.meshenginelib

import android.os.Looper
import com.evbenia.meshenginelib.apihelper.*
import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.core.MeshServiceHelper
import com.evbenia.meshenginelib.db.dao.DaoSessionHelper
import com.evbenia.meshenginelib.manager.*
import com.evbenia.meshenginelib.manager.MeshComponentManager.OnStatusChangeListener
import com.evbenia.meshenginelib.manager.MeshComponentManager.OnStatusChangeListener.*
import com.evbenia.meshenginelib.telinkbase.model.NodePhaseStatusChangedEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.lights.SimulatedLights
import standin.lights.SimulatedLights.Light
import java.time.Duration
import java.util.UUID

/** Starts and tears down the engine as the app does; records what the status listener reports. */
abstract class MeshTestBase {
    /**
     * Fetched from Robolectric's current application each time it is used.
     */
    val context get() = RuntimeEnvironment.getApplication()
    /**
     * Holds status reports as short strings such as "onOff Lamp 0" or "net 1", in arrival order.
     * JUnit makes a new instance for each test, so every test starts with an empty list.
     */
    val seen = mutableListOf<String>()
    /**
     * Counter behind the last MAC byte: each new light in a test gets the next value, 01, 02 and
     * so on, as two hex digits.
     */
    private var macs = 0

    private val recorder = object : OnStatusChangeListener {
        override fun onOnOffStatus(onOffStatus: TLOnOffStatus) { seen += "onOff ${onOffStatus.name} ${onOffStatus.value}" }
        override fun onBrightnessStatus(brightnessStatus: TLBrightnessStatus) { seen += "lightness ${brightnessStatus.name} ${brightnessStatus.targetLightness}" }
        override fun onHslStatus(hslStatus: TLHslStatus) = hslStatus.run { seen += "hsl $name $hue $saturation $lightness" }
        override fun onCtlStatus(ctlStatus: TLCtlStatus) = ctlStatus.run { seen += "ctl $name $targetLightness $targetTemp" }
        override fun onNetworkStatusChanged(status: Int) { seen += "net $status" }
        override fun isTracingAck() = true
        override fun onNodePhaseStatusChanged(event: NodePhaseStatusChangedEvent?) {}
    }

    @Before fun startEngine() {
        // Cleared before start so that no light from an earlier test is still advertising.
        SimulatedLights.clear()
        start()
    }

    @After fun stopEngine() {
        stop()
        SimulatedLights.clear()
    }

    fun start() {
        DaoSessionHelper.init(context)
        MeshCore.init(context)
        MeshServiceHelper.start(context)
        MeshComponentManager.checkInit()
        MeshComponentManager.setOnStatusChangeListener(recorder)
    }

    fun stop() {
        // Each manager and helper is released before the service and core go, and storage goes
        // last.
        listOf(MeshDeviceManager, MeshGroupManager, MeshComponentManager, MeshConfigShareHelper, MeshKickOutHelper, MeshProvisionHelper,
            MeshDeviceSearchHelper, MeshDeviceHelper, MeshGroupMemberHelper, MeshGroupHelper).forEach { it.release() }
        MeshServiceHelper.destroy()
        MeshCore.destroy()
        DaoSessionHelper.destroy()
    }

    /**
     * Runs every main-looper task due within ms of fake time; the default of 0 runs only what is
     * due now.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun light(name: String): Light = SimulatedLights.addLight(name, "AA:BB:CC:DD:EE:%02X".format(++macs), SimulatedLights.Kind.HSL_CTL)

    fun node(name: String) = MeshDeviceManager.getDeviceByName(name)!!

    /** uuid of every advertising device by MAC, as the scan keeps them */
    fun scan(): Map<String, UUID> {
        val found = HashMap<String, UUID>()
        // Only FOUND events count; a light seen twice keeps its latest uuid.
        MeshDeviceSearchHelper.start(1000) { type, device, uuid -> if (type == MeshDeviceSearchHelper.EventType.FOUND) found[device!!.device.address] = uuid!! }
        idle()
        MeshDeviceSearchHelper.stop(false)
        return found
    }

    /** Provisions the lights into the group (created if missing), each under its own name. */
    fun provision(group: String, vararg lights: Light) {
        if (!MeshGroupManager.existGroupByName(group)) MeshGroupManager.createGroup(group, "")
        // One scan serves all the lights of the call.
        val uuids = scan()
        for (light in lights) {
            var state: MeshDeviceManager.ProvisionState? = null
            // state keeps only the last reported step, which must be ADD_GROUP_SUCCESS for the
            // light to count as provisioned.
            MeshDeviceManager.provisionDeviceToGroup(group, uuids[light.mac].toString(), light.name, true) { s, _ -> state = s }
            idle()
            assertEquals(MeshDeviceManager.ProvisionState.ADD_GROUP_SUCCESS, state)
        }
    }
}
