/*
 * Drives the mesh engine end to end against SimulatedLights under Robolectric. Each test creates
 * lights, provisions them through MeshDeviceManager, and checks both the light's own state and the
 * engine's node record. The engine answers asynchronously, so callbacks are collected into lists
 * and compared after idle() runs the main looper.
 */
package com.evbenia.meshenginelib

import android.app.Application
import com.evbenia.meshenginelib.apihelper.MeshConfigShareHelper
import com.evbenia.meshenginelib.apihelper.MeshGroupHelper
import com.evbenia.meshenginelib.core.BaseMeshCore
import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.core.MeshServiceHelper
import com.evbenia.meshenginelib.db.dao.MeshConfigFileDaoHelper
import com.evbenia.meshenginelib.manager.*
import com.evbenia.meshenginelib.manager.MeshDeviceManager.ProvisionState.*
import com.evbenia.meshenginelib.telinkbase.model.MeshInfo
import com.evbenia.meshenginelib.telinkbase.model.json.MeshStorage
import com.google.gson.Gson
import com.telink.ble.mesh.core.message.lighting.CtlTemperatureSetMessage
import com.telink.ble.mesh.core.message.lighting.CtlTemperatureStatusMessage
import com.telink.ble.mesh.foundation.EventListener
import com.telink.ble.mesh.foundation.event.MeshEvent
import com.telink.ble.mesh.foundation.event.NetworkInfoUpdateEvent
import com.telink.ble.mesh.foundation.event.OnlineStatusEvent
import com.telink.ble.mesh.foundation.event.StatusNotificationEvent
import com.telink.ble.mesh.util.FileSystem
import com.telink.ota.fundation.StatusCode
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.lights.SimulatedLights
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MeshEngineTest : MeshTestBase() {

    /**
     * Resolves a group name to its mesh address; the !! fails the test at once if the group is
     * missing.
     */
    private fun group(name: String) = MeshGroupManager.getGroupByName(name)!!.address

    /**
     * Records OTA callbacks as strings: "start <device> <cloud>", then each progress value, then
     * "end <success> <status>".
     */
    private fun ota(log: MutableList<String>) = object : OnUnProvisionOtaCallback {
        override fun onStart(deviceVersion: String, cloudVersion: String) { log += "start $deviceVersion $cloudVersion" }
        override fun onProgress(progress: Int) { log += "$progress" }
        override fun onEnd(success: Boolean, msg: StatusCode) { log += "end $success $msg" }
    }

    @Test fun networkIsCreatedStoredAndOpenedAgain() {
        val home = MeshCore.getInstance().createNewMesh("Home", "Me")
        assertTrue(MeshConfigFileDaoHelper.existMeshConfig("Home", "Me"))
        // Makes the network read back from its saved file the current one, so after the restart
        // below it can only be found through storage.
        MeshServiceHelper.updateMesh(FileSystem.readAsObject(context, MeshConfigFileDaoHelper.getMeshConfigFilePath("Home")) as MeshInfo)
        stop()
        start()
        assertEquals(home.uuid, MeshCore.getInstance().getCurrentMeshInfo().uuid)
    }

    @Test fun lightIsProvisionedIntoGroup() {
        val lamp = light("Lamp")
        provision("Room", lamp)
        // isProvisioned and isBound are the light's own flags; subList below is the engine's
        // record of the same subscription.
        assertTrue(lamp.isProvisioned && lamp.isBound)
        assertEquals(setOf(group("Room")), lamp.groups)
        assertEquals(listOf(group("Room")), node("Lamp").subList)
        assertEquals(lamp.address, node("Lamp").meshAddress)
    }

    @Test fun provisioningRefusesUnknownDeviceAndHoldsWhilePaused() {
        MeshGroupManager.createGroup("Room", "")
        val states = mutableListOf<MeshDeviceManager.ProvisionState>()
        // UUID(1, 2) belongs to no advertising light, so this request must end in
        // DEVICE_NOT_FOUND.
        MeshDeviceManager.provisionDeviceToGroup("Room", UUID(1, 2).toString(), "Ghost", true) { s, _ -> states += s }
        val lamp = light("Lamp")
        val uuid = scan()[lamp.mac].toString()
        // While paused, provisioning and binding still complete but the group step waits until
        // resumeProvision releases it.
        MeshDeviceManager.requirePauseProvision()
        MeshDeviceManager.provisionDeviceToGroup("Room", uuid, "Lamp", true) { s, _ -> states += s }
        idle()
        assertTrue(lamp.isBound && lamp.groups.isEmpty())
        MeshDeviceManager.resumeProvision()
        idle()
        // Both requests report PROVISION_START; only the second goes on to PROVISION_PAUSED and
        // then ADD_GROUP_SUCCESS.
        assertEquals(listOf(PROVISION_START, DEVICE_NOT_FOUND, PROVISION_START, PROVISION_PAUSED, ADD_GROUP_SUCCESS), states)
        assertEquals(setOf(group("Room")), lamp.groups)
    }

    @Test fun movedLightJoinsGroupAndParentsAndLeavesOldGroup() {
        val lamp = light("Lamp")
        provision("Room", lamp)
        MeshGroupManager.createGroup("House", "")
        MeshGroupManager.createGroup("Kitchen", "House")
        var moved = false
        MeshGroupHelper.addDevice("Kitchen", "Lamp", { moved = true }, {})
        idle()
        assertTrue(moved)
        // Joining Kitchen also subscribes the light to its parent House, and the exact set shows
        // that Room was dropped.
        assertEquals(setOf(group("Kitchen"), group("House")), lamp.groups)
        assertEquals(setOf(group("Kitchen"), group("House")), node("Lamp").subList.toSet())
    }

    @Test fun lightAndGroupAreSetAndReportStatus() {
        SimulatedLights.onlineStatusSupported = false // node state from status messages alone
        val lamp = light("Lamp")
        val bulb = light("Bulb")
        provision("Room", lamp, bulb)
        // The same steps run first against one light and then against the whole group, whose two
        // lights must both change.
        for ((target, lights) in listOf("Lamp" to listOf(lamp), "Room" to listOf(lamp, bulb))) {
            // got is created fresh for each target, so the one expected list at the end holds for
            // both passes.
            val got = mutableListOf<Any>()
            MeshComponentManager.setOnOff(target, false, true, 0, 0) { ok, _, v -> got.addAll(listOf(ok, v)) }
            idle()
            lights.forEach { assertEquals(0, it.onOff); assertEquals(0, node(it.name).onOff) }
            MeshComponentManager.setLightness(target, 25, true, 0, 0) { ok, _, _, t, _ -> got.addAll(listOf(ok, t)) }
            idle()
            lights.forEach { assertEquals(32767, it.lightness); assertEquals(49, node(it.name).lum) }
            MeshComponentManager.setHSL(target, 120, 50, 40, true, 0, 0) { ok, _, h, s, l, _ -> got.addAll(listOf(ok, h, s, l)) }
            idle()
            // Numerically, 21845 is 120 * 65535 / 360 and 32767 is 50 * 65535 / 100, both with
            // integer division.
            lights.forEach { assertEquals(21845, it.hue); assertEquals(32767, it.saturation) }
            MeshComponentManager.setCTL(target, 50, 6000, 0, true, 0, 0) { ok, _, _, l, _, t, _ -> got.addAll(listOf(ok, l, t)) }
            idle()
            lights.forEach { assertEquals(6000, it.temperature); assertEquals(100, node(it.name).lum); assertEquals(27, node(it.name).temp) }
            // The callbacks report, in order: on/off 0, lightness 25, hue 120, saturation 50,
            // lightness 40, then CTL lightness 50 and temperature 6000.
            assertEquals(listOf(true, 0, true, 25, true, 120, 50, 40, true, 50, 6000), got)
        }
        // Only the group pass sets Bulb, so these reports come from the status messages its group
        // commands produced.
        assertTrue(seen.containsAll(listOf("onOff Bulb 0", "lightness Bulb 25", "hsl Bulb 120 50 40", "ctl Bulb 50 6000")))
    }

    @Test fun temperatureStatusIsStoredAsTemp100AndReachesListenersOfAllTypes() {
        val lamp = light("Lamp")
        provision("Room", lamp)
        val temps = mutableListOf<Pair<String, Int>>()
        // The listener has no type filter; it records each event's type together with the node's
        // temp at that moment.
        MeshCore.getInstance().addEventListener(EventListener { temps += it.type to node("Lamp").temp })
        MeshServiceHelper.sendMsg(CtlTemperatureSetMessage.getSimple(lamp.address, 0, 6000, 0, true, 1))
        idle()
        // At least one event of the status message type must find temp 27 already stored on the
        // node.
        assertTrue(temps.contains(CtlTemperatureStatusMessage::class.java.name to 27))
    }

    @Test fun skippedEventReachesNoHandlerOrListener() {
        val got = mutableListOf<String>()
        // Every typed handler is overridden and onMeshEvent records a call, so any dispatch past
        // skipEvent would show up in got.
        val core = object : BaseMeshCore() {
            override fun skipEvent() = true
            override fun onMeshEvent(event: MeshEvent) { got += "typed" }
            override fun onOnlineStatusEvent(event: OnlineStatusEvent) {}
            override fun onStatusNotificationEvent(event: StatusNotificationEvent) {}
            override fun onNetworkInfoUpdate(event: NetworkInfoUpdateEvent) {}
        }
        core.addEventListener(EventListener { got += "listener" })
        core.onEventHandle(MeshEvent(this, MeshEvent.EVENT_TYPE_DISCONNECTED, ""))
        assertEquals(emptyList<String>(), got)
    }

    @Test fun lightGoesOffline() {
        val lamp = light("Lamp")
        val bulb = light("Bulb")
        provision("Room", lamp, bulb) // Bulb, bound last, stays the proxy
        // Only Lamp goes offline; the group stays online through Bulb.
        lamp.setOnline(false)
        idle()
        assertFalse(MeshDeviceManager.isDeviceOnline("Lamp"))
        assertTrue(MeshDeviceManager.isDeviceOnline("Bulb") && MeshGroupManager.isGroupOnline("Room"))
        // The recorder sees -1 as the on/off value of a node that has gone offline.
        assertTrue(seen.contains("onOff Lamp -1"))
        var failed = false
        MeshComponentManager.setOnOff("Lamp", true, true, {}, { failed = true })
        // The failure callback must not fire within 2900 ms of looper time but must fire by 3100
        // ms, which pins the send timeout between the two.
        idle(2900)
        assertFalse(failed)
        idle(200)
        assertTrue(failed)
    }

    @Test fun lostProxyMarksNodesOfflineAndRefusesSends() {
        val lamp = light("Lamp")
        provision("Room", lamp)
        // Lamp is the only light here and therefore the proxy, so losing it takes the whole
        // network down.
        lamp.setOnline(false)
        idle()
        assertEquals(-1, node("Lamp").onOff)
        assertEquals("net 0", seen.last())
        var failed = false
        // There is no idle() before the assert: with no connection the send fails at once, inside
        // the call.
        MeshComponentManager.setOnOff("Room", true, true, {}, { failed = true })
        assertTrue(failed)
    }

    @Test fun restartedEngineStillTurnsOnOnlineStatusAtLogin() {
        val lamp = light("Lamp")
        provision("Room", lamp)
        // Stopping and starting over stored data mimics an app restart; the node is loaded but
        // marked offline until autoConnect reaches a light.
        stop()
        start()
        assertTrue(node("Lamp").isOffline)
        MeshServiceHelper.autoConnect()
        idle()
        assertTrue(MeshDeviceManager.isDeviceOnline("Lamp"))
        // The connection is reported before the node's first on/off status.
        assertEquals(listOf("net 1", "onOff Lamp 1"), seen.takeLast(2))
    }

    @Test fun networkIsExportedAndImported() {
        val lamp = light("Lamp")
        provision("Room", lamp)
        // export returns the current network as JSON, which is read back later with Gson into
        // MeshStorage.
        val json = MeshConfigShareHelper.export()!!
        val uuid = MeshCore.getInstance().getCurrentMeshInfo().uuid
        // Switching to a fresh network hides Lamp, so only the import can bring it back.
        MeshServiceHelper.updateMesh(MeshCore.getInstance().createNewMesh("Other", "Me"))
        idle()
        assertFalse(MeshDeviceManager.existDeviceByName("Lamp"))
        // With the flag true, import_ must return true, and the old network's uuid becomes current
        // again.
        assertTrue(MeshConfigShareHelper.import_(Gson().fromJson(json, MeshStorage::class.java), true))
        idle()
        assertEquals(uuid, MeshCore.getInstance().getCurrentMeshInfo().uuid)
        assertEquals(listOf(group("Room")), node("Lamp").subList)
        var done = false
        MeshComponentManager.setOnOff("Room", false, true, { done = true }, {})
        idle()
        assertTrue(done)
        assertEquals(0, lamp.onOff)
    }

    @Test fun unprovisionedLightFirmwareIsUpdated() {
        val lamp = light("Lamp")
        val log = mutableListOf<String>()
        // The image is 32 bytes, all zero except positions 2, 3 and 4, which hold 1, 2 and 3.
        // After the update, the light reports exactly those bytes as its version.
        UnProvisionOtaManager.startOta(scan()[lamp.mac]!!, ByteArray(32) { if (it in 2..4) (it - 1).toByte() else 0 }, "1.2.3".toByteArray(), ota(log))
        idle()
        // The unprovisioned light starts at 1.0.0, and progress arrives in eleven steps from 0 to
        // 100 by tens.
        assertEquals(listOf("start 1.0.0 1.2.3") + (0..100 step 10).map { "$it" } + "end true SUCCESS", log)
        assertArrayEquals(byteArrayOf(1, 2, 3), lamp.firmwareVersion)
    }

    @Test fun unknownDeviceNameAndEmptyFirmwareAreRefused() {
        val lamp = light("Lamp")
        provision("Room", lamp)
        var failed = false
        // "Nobody" names no device, so the failure path runs and Lamp keeps its on state of 1.
        MeshComponentManager.setOnOff("Nobody", false, true, {}, { failed = true })
        idle()
        assertTrue(failed)
        assertEquals(1, lamp.onOff)
        val spare = light("Spare")
        val log = mutableListOf<String>()
        // An empty image with no cloud version is rejected before onStart. The log holds only the
        // end entry, and the light keeps 1, 0, 0.
        UnProvisionOtaManager.startOta(scan()[spare.mac]!!, ByteArray(0), null, ota(log))
        idle()
        assertEquals(listOf("end false FAIL_FIRMWARE_CHECK_ERR"), log)
        assertArrayEquals(byteArrayOf(1, 0, 0), spare.firmwareVersion)
    }
}
