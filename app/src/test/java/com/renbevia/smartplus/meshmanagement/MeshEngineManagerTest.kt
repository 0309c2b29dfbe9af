/*
 * Drives the mesh layer end to end under Robolectric, with every test working on
 * MeshEngineManager.shared's engine against simulated lights. The paused main looper is advanced
 * with idle, so posted callbacks and delayed sends run only when a test allows them. The engine,
 * MeshCore, the config values and the database live for the whole process, so tearDown destroys
 * the controller and clears the lights after each test. Most tests start with provision, which
 * creates the master group and the room, adds a light, scans for it and provisions it. Results are
 * then read from callbacks, from the engine's queries and from the simulated light's fields.
 */
package com.renbevia.smartplus.meshmanagement

import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.preference.PreferenceManager
import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.manager.MeshDeviceManager
import com.renbevia.smartplus.meshmanagement.MeshEngineBLEAssistant.BLEDeviceCategory
import com.renbevia.smartplus.meshmanagement.MeshEngineBLEAssistant.BLEDeviceType
import com.renbevia.smartplus.presentation.ConfigServer
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.room.UserEntity
import com.renbevia.smartplus.telinkutility.LEDBleDevice
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.lights.SimulatedLights
import standin.lights.SimulatedLights.Kind

/** The mesh layer through MeshEngineManager.shared, on the engine the application starts, over simulated lights. */
@RunWith(RobolectricTestRunner::class)
class MeshEngineManagerTest {
    /**
     * A getter, so every access reads the manager's current mEngine; the scan test relies on this
     * to check that the engine object is still the same afterwards.
     */
    private val engine get() = MeshEngineManager.shared.mEngine
    /**
     * Owner passed to the observe calls; the test never moves its registry out of the initial
     * state.
     */
    private val owner = object : LifecycleOwner {
        private val registry = LifecycleRegistry(this)
        override fun getLifecycle() = registry
    }
    /**
     * The rooms test shows that createGroup returns ENGINE_ERR_NOT_FOUND until this group exists,
     * so the helpers create it before any room.
     */
    private val master = "SYLVANIA_ALL_DEVICE_GROUP"

    companion object {
        private lateinit var config: ConfigServer

        /** The server maps the app's brightness 0..50 onto 10..30. */
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Set once for the class; lightAndRoomSetAndReadBack waits until MeshConfigManager's
            // flow shows a maxBrightness of 30 before it relies on this mapping.
            config = ConfigServer("""{"minBrightness": 10.0, "maxBrightness": 30.0}""")
        }

        /**
         * Runs after every test of the class, so the values hold across tests.
         */
        @AfterClass
        @JvmStatic
        fun clearConfig() = config.clear()
    }

    /**
     * idleFor moves the paused looper's clock forward by ms and runs the tasks due by then; idle()
     * with no argument runs only what is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @After
    fun tearDown() {
        TLMeshEngine.getInstance().destroyController()
        SimulatedLights.clear()
    }

    /** Adds a light "T-<name>", finds it by a scan and provisions it into the room; returns the provisioning states. */
    private fun provision(name: String, room: String = "Kitchen"): MutableList<Int> {
        // Groups are created only when the room is missing, so a second light in the same room
        // reuses it.
        if (room !in engine.getAllGroups()) {
            engine.createGroup(master)
            engine.createGroup(room)
        }
        // The address ends in the number of lights added so far: the first light gets
        // AA:00:00:00:00:00 and the second AA:00:00:00:00:01.
        val light = SimulatedLights.addLight("T-$name", "AA:00:00:00:00:0${SimulatedLights.all().size}", Kind.HSL_CTL)
        // The scan runs and the looper advances before provisioning;
        // provisioningAnUnknownDeviceFails shows that a UUID no light advertises ends in FAILED.
        engine.startScanMeshDevice()
        idle(100)
        val states = mutableListOf<Int>()
        // nameUUIDFromBytes gives the same UUID for the same bytes, so it matches what the scan
        // found for this light; the states are recorded in callback order.
        engine.provisionDevice(room, UUID.nameUUIDFromBytes(light.deviceUUID), name) { _, s -> states += s }
        idle(100)
        // The list can stop short of FINALIZE while provisioning is paused, and it keeps growing
        // after resume.
        return states
    }

    private fun lamp() = SimulatedLights.byName("T-Lamp")

    @Test
    fun networksCreatedOpenedListedAndDeleted() {
        var current = ""
        // The first element of the pair is the state, and 0 means success; the created network
        // also becomes the current one.
        assertEquals(0, engine.createNetwork("Prov_1", "Network_1").first)
        engine.currentNetwork { _, name -> current = name }
        assertEquals("Network_1", current)
        var networks = listOf<String>()
        engine.getAllNetworks { _, list -> networks = list }
        // DNetwork is present without being created here.
        assertEquals(setOf("DNetwork", "Network_1"), networks.toSet())
        // A second network under a name already in use returns ENGINE_ERR_INVALID_ARGS.
        assertEquals(MeshState.ENGINE_ERR_INVALID_ARGS.value, engine.createNetwork("Prov_1", "Network_1").first)
        assertEquals(MeshState.ENGINE_ERR_NOT_FOUND.value, engine.openNetwork("Prov_1", "Nowhere").first)

        engine.createGroup(master)
        // The master group was created in Network_1 and is not listed once DNetwork is open, so
        // groups belong to the open network.
        assertEquals(0, engine.openNetwork("DNetworkProvisioner", "DNetwork").first)
        engine.currentNetwork { _, name -> current = name }
        assertEquals("DNetwork", current)
        assertEquals(emptyList<String>(), engine.getAllGroupsIncludeMaster())

        // Network_1 is deleted while DNetwork is open.
        assertEquals(0, engine.deleteNetwork("Prov_1", "Network_1").first)
        engine.getAllNetworks { _, list -> networks = list }
        assertEquals(listOf("DNetwork"), networks)
    }

    @Test
    fun roomsCreatedRenamedListedAndDeleted() {
        val results = mutableListOf<Pair<String, Any>>()
        // Records the command's string and the second element of the result pair for every engine
        // change.
        MeshEngineManager.shared.observeEnginesChanged(owner, { opcode, result -> results += opcode to result.second })
        // Fails because the master group does not exist yet; the observer also receives this
        // failure, which is checked below.
        assertEquals(MeshState.ENGINE_ERR_NOT_FOUND.value, engine.createGroup("Kitchen").first)
        engine.createGroup(master)
        engine.createGroup("Kitchen")
        engine.createGroup("Hall")
        // getAllGroups leaves out the master group and keeps creation order; the variant that
        // includes it puts the master first.
        assertEquals(listOf("Kitchen", "Hall"), engine.getAllGroups())
        assertEquals(listOf(master, "Kitchen", "Hall"), engine.getAllGroupsIncludeMaster())
        engine.renameCom("Kitchen", "Bath")
        engine.deleteGroup("Hall")
        assertEquals(listOf("Bath"), engine.getAllGroups())
        // The observer's results are checked only after the looper has been idled.
        idle()
        // the shape ThinCloudSyncService reads: the command's str, and the state as an Int
        assertEquals(listOf("CREATE_GROUP" to 0, "CREATE_GROUP" to 0, "CREATE_GROUP" to 0, "RENAME_COM" to 0, "DELETE_GROUP" to 0),
            results.filter { it.second == 0 })
        assertTrue("CREATE_GROUP" to MeshState.ENGINE_ERR_NOT_FOUND.value in results)

        // After removal, a successful createGroup reaches no callback.
        MeshEngineManager.shared.removeObserver(owner)
        results.clear()
        engine.createGroup("Hall")
        idle()
        assertEquals(emptyList<Pair<String, Any>>(), results)
    }

    @Test
    fun provisionedLightJoinsItsRoom() {
        val states = provision("Lamp")
        assertEquals(MeshProvisionState.ENGINE_PROVISION_STATUS_FINALIZE.value, states.last())
        assertEquals(listOf("Lamp"), engine.getGroupComponent("Kitchen"))
        // A light of kind HSL_CTL reports these five types in this order.
        assertEquals(listOf(DEVICE_TYPE_GENERIC_ON_OFF_SERVER, DEVICE_TYPE_GENERIC_LEVEL_SERVER, DEVICE_TYPE_LIGHT_DIMMABLE,
            DEVICE_TYPE_LIGHT_HSL, DEVICE_TYPE_LIGHT_CTL), engine.getComponentType("Lamp"))
        assertTrue(engine.isNetworkConnected())
    }

    @Test
    fun provisioningPausesAndResumes() {
        // Set before provisioning, so the states stop at INTERMEDIATE and the room stays empty
        // until resumeProvision; the same callback then receives FINALIZE.
        MeshDeviceManager.requirePauseProvision()
        val states = provision("Lamp")
        assertEquals(MeshProvisionState.ENGINE_PROVISION_STATUS_INTERMEDIATE.value, states.last())
        assertEquals(emptyList<String>(), engine.getGroupComponent("Kitchen"))
        MeshDeviceManager.resumeProvision()
        idle(100)
        assertEquals(MeshProvisionState.ENGINE_PROVISION_STATUS_FINALIZE.value, states.last())
        assertEquals(listOf("Lamp"), engine.getGroupComponent("Kitchen"))
    }

    @Test
    fun forcedProvisioningKicksOutTheNodeHoldingTheLight() {
        provision("Lamp")
        val states = mutableListOf<Int>()
        // Provisions the UUID of the light that is already a node under a new name; afterwards
        // only "Lamp 2" is left in both the device list and the room.
        engine.forceProvisionDevice("Kitchen", UUID.nameUUIDFromBytes(lamp().deviceUUID), "Lamp 2") { _, s -> states += s }
        idle(1000)
        assertEquals(MeshProvisionState.ENGINE_PROVISION_STATUS_FINALIZE.value, states.last())
        assertEquals(listOf("Lamp 2"), engine.getAllDevices())
        assertEquals(listOf("Lamp 2"), engine.getGroupComponent("Kitchen"))
    }

    @Test
    fun provisioningAnUnknownDeviceFails() {
        engine.createGroup(master)
        engine.createGroup("Kitchen")
        val states = mutableListOf<Int>()
        // No light advertises UUID(1, 2), so the callback gets STARTED, IN_PROGRESS and then
        // FAILED.
        engine.provisionDevice("Kitchen", UUID(1, 2), "Ghost") { _, s -> states += s }
        idle(100)
        assertEquals(listOf(MeshProvisionState.ENGINE_PROVISION_STATUS_STARTED, MeshProvisionState.ENGINE_PROVISION_STATUS_IN_PROGRESS,
            MeshProvisionState.ENGINE_PROVISION_STATUS_FAILED).map { it.value }, states)
    }

    @Test
    fun lightAndRoomSetAndReadBack() {
        provision("Lamp")
        // Polls at most 51 times, sleeping 100 ms of wall time and then idling, until the config's
        // maxBrightness of 30 is visible.
        for (i in 0..50) if (MeshConfigManager.meshConfigFlow.value.maxBrightness != 30f) { Thread.sleep(100); idle() }
        val read = mutableListOf<List<Any>>()
        // The same sequence is sent to the light and to its room, and since the lamp is the room's
        // only member both rounds read back the same values.
        for (target in listOf("Lamp", "Kitchen")) {
            engine.setOnOff(target, false) { _, r, _, on -> read += listOf(r, on) }
            idle()
            assertEquals(0, lamp().onOff)
            engine.getOnOff(target) { _, r, _, on -> read += listOf(r, on) }
            idle()
            // 25 of 0..50 is 20 in the server's 10..30
            engine.setBrightness(target, 25)
            idle()
            // 25 of 0..50 becomes 20 in 10..30, and the lamp stores 20 * 65535 / 50 = 26214 with
            // integer division.
            assertEquals(20 * 65535 / 50, lamp().lightness)
            // present is reported as 25 on the app's scale, not as the 20 the lamp was sent.
            engine.getBrightness(target) { _, r, _, _, present, _ -> read += listOf(r, present) }
            engine.setHSL(target, 120, 50, 25)
            idle()
            engine.getHSL(target) { _, r, _, hue, sat, _ -> read += listOf(r, hue, sat) }
            engine.setCTL(target, 25, 5000)
            idle()
            assertEquals(5000, lamp().temperature)
            engine.getCTL(target) { _, r, _, _, temp, _, _, _ -> read += listOf(r, temp) }
            idle()
        }
        // Each entry is the result code followed by the values read: off as 0, brightness 25, hue
        // 120 with saturation 50, and temperature 5000.
        val once = listOf(listOf(0, 0), listOf(0, 0), listOf(0, 25), listOf(0, 120, 50), listOf(0, 5000))
        assertEquals(once + once, read)
    }

    @Test
    fun observersToldWhenConnectionComesAndGoes() {
        provision("Lamp")
        val states = mutableListOf<Int>()
        MeshEngineManager.shared.observeEnginesChanged(owner, onConnectStatusChanged = { _, state -> states += state })
        // A disconnect reaches the observer as CONNECT_ERROR, and a reconnect as CONNECT_SUCCESS,
        // with mMeshStateFlow set to OnConnected.
        engine.disconnectNetwork()
        idle(100)
        assertEquals(MeshState.CONNECT_ERROR.value, states.last())
        engine.connectNetwork()
        idle(100)
        assertEquals(MeshState.CONNECT_SUCCESS.value, states.last())
        assertEquals(MeshState.OnConnected, engine.mMeshStateFlow.value)
    }

    @Test
    fun lightReset() {
        provision("Lamp")
        var result = -1
        engine.resetDevice("Lamp") { _, state -> result = state }
        idle(100)
        assertEquals(0, result)
        assertFalse(lamp().isProvisioned)
        assertEquals(emptyList<String>(), engine.getAllDevices())
        // Running the action directly on a name that is gone returns ENGINE_ERR_NOT_FOUND as the
        // state.
        assertEquals(MeshState.ENGINE_ERR_NOT_FOUND,
            ResetDeviceAction(TLMeshEngine.getInstance(), "Lamp") { _, _ -> }(MeshCommand.RESET_DEVICE).first)
    }

    @Test
    fun networkExportedAndImported() {
        provision("Lamp")
        var json = ""
        // json and result are read without idling, so the export and import callbacks are expected
        // to run before these calls return.
        engine.exportNetworkFile { _, content -> json = content }
        // The new network becomes current and starts with no devices.
        engine.createNetwork("Prov_2", "Network_2")
        assertEquals(emptyList<String>(), engine.getAllDevices())
        var result = -1
        engine.importNetworkFile(json) { _, state -> result = state }
        assertEquals(0, result)
        assertEquals(listOf("Lamp"), engine.getAllDevices())
        assertEquals(listOf("Kitchen"), engine.getAllGroups())
        assertEquals(MeshEngine.NetworkInfoHealthy.NORMAL, engine.getNetworkHealthy())
        // an IV index past 0x2A marks the network crashed
        engine.importNetworkFile(json.replace(Regex("\"ivIndex\": \"\\w+\""), "\"ivIndex\": \"0000002B\""))
        assertEquals(MeshEngine.NetworkInfoHealthy.CRASHED, engine.getNetworkHealthy())
    }

    @Test
    fun ivIndexOfTheNetworkKeptForTheUser() {
        provision("Lamp")
        // Stores user_id u1 and a matching row; the test then reads the IV index back from the
        // first user row.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("user_id", "u1").commit()
        val users = AppDatabase.getInstance().userDao
        users.insertUser(UserEntity().apply { userId = "u1" })
        var json = ""
        engine.exportNetworkFile { _, content -> json = content }
        engine.importNetworkFile(json.replace(Regex("\"ivIndex\": \"\\w+\""), "\"ivIndex\": \"00000005\""))
        idle(100)
        // the SDK reports the network info every 0x100 messages
        repeat(0x100) { engine.setOnOff("Lamp", it % 2 == 0); idle() }
        // Polls at most 51 times, sleeping and idling, until the row shows the imported index of
        // 5.
        for (i in 0..50) if (users.users[0].ivIndex != 5) { Thread.sleep(100); idle() }
        assertEquals(5, users.users[0].ivIndex)
    }

    @Test
    fun firmwareUpdatedWithProgressThenSuccess() {
        provision("Lamp")
        val file = File(RuntimeEnvironment.getApplication().filesDir, "fw.bin")
        // A 32-byte image whose bytes 2 to 4 are 1, 2, 0; the lamp's firmwareVersion is expected
        // to equal those three bytes after the update.
        file.writeBytes(ByteArray(32).also { it[2] = 1; it[3] = 2; it[4] = 0 })
        val states = mutableListOf<Pair<Int, Int>>()
        // Only the progress listener is given; the other two are null.
        MeshEngineManager.shared.mOTAEngine.observeOTAChanged(owner, { state, percent -> states += state to percent }, null, null)
        MeshEngineManager.shared.mOTAEngine.startOtaUpgrade("Lamp", file.path, "T-Lamp")
        idle(100)
        // At least one progress value between 1 and 99 must appear before the final COMPLETED at
        // 100.
        assertTrue(states.any { it.first == MeshOTAState.OTA_UPGRADE_STATUS_IN_PROGRESS.value && it.second in 1..99 })
        assertEquals(MeshOTAState.OTA_UPGRADE_STATUS_COMPLETED.value to 100, states.last())
        assertArrayEquals(byteArrayOf(1, 2, 0), lamp().firmwareVersion)
    }

    @Test
    fun scanFindsUnprovisionedHomeKitAndGoogleLights() {
        // Captured before the scan, so it can be compared with the engine afterwards.
        val started = engine
        provision("Lamp")
        SimulatedLights.addLight("T-Bulb", "AA:00:00:00:01:01", Kind.DIMMABLE)
        SimulatedLights.addLight("T-Bulb-G", "AA:00:00:00:01:02", Kind.DIMMABLE)
        SimulatedLights.addHomeKitLight("HK-Bulb", "AA:00:00:00:01:03", false)
        // The paired HomeKit light and the provisioned Lamp are expected to be absent from the
        // results.
        SimulatedLights.addHomeKitLight("HK-Paired", "AA:00:00:00:01:04", true)
        // The scan listener registers itself once per process, maybe with an earlier test's engine.
        MeshCore.getInstance().removeEventListener(TeLinkEngineBLEAssistant.shared)
        MeshCore.getInstance().addEventListener("com.telink.ble.mesh.EVENT_TYPE_DEVICE_FOUND", TeLinkEngineBLEAssistant.shared)
        // Stopped first, so the scans below start from a stopped state.
        MeshEngineBLEManager.shared.stopBLEScan()
        val found = mutableMapOf<String, LEDBleDevice>()
        // Keyed by device name, so repeated reports of the same light overwrite each other.
        MeshEngineBLEManager.shared.observeBLEManagerChanged(owner, { _, device -> found[device.deviceName] = device }, { _, _, _ -> })
        // a second start within the first second adds no scan, so one stop ends it
        MeshEngineBLEManager.shared.startBLEScan()
        MeshEngineBLEManager.shared.startBLEScan()
        MeshEngineBLEManager.shared.stopBLEScan()
        idle(2000)
        // Nothing is reported because the scan was stopped before any idling.
        assertEquals(emptyMap<String, LEDBleDevice>(), found)
        MeshEngineBLEManager.shared.startBLEScan()
        idle(2000)
        MeshEngineBLEManager.shared.stopBLEScan()
        idle()
        assertSame(started, engine)
        // Only the three unprovisioned lights are found, each with its expected type and category.
        assertEquals(mapOf("T-Bulb" to BLEDeviceType.MESH_UNPROVISIONED, "T-Bulb-G" to BLEDeviceType.GOOGLE_UNPROVISIONED,
            "HK-Bulb" to BLEDeviceType.HOME_KIT_UNPROVISIONED), found.mapValues { it.value.deviceType })
        assertEquals(BLEDeviceCategory.TELINK, found["T-Bulb"]!!.deviceCategory)
        assertEquals(BLEDeviceCategory.CYPRESS, found["HK-Bulb"]!!.deviceCategory)
    }

    @Test
    fun nodePhaseRead() {
        provision("Lamp")
        lamp().phase = 2
        var phase: Int? = -1
        var unknown: Int? = -1
        // getNodePhase is called from a coroutine launched on engine.job, and its results appear
        // only as the looper advances.
        engine.job.launch {
            phase = engine.getNodePhase("Lamp")
            unknown = engine.getNodePhase("Nobody")
        }
        idle(100)
        assertEquals(2, phase)
        idle(1500)
        // The unknown name yields null only after a further 1500 ms of looper time.
        assertNull(unknown)
    }

    @Test
    fun checkerErrorsReportedAsTheCodeReportsThem() {
        val results = mutableListOf<Int>()
        // Matches setBrightness's callback and records only the result code.
        val onBrightness = { _: MeshCommand, r: Int, _: String, _: Int, _: Int, _: Int -> results += r }
        // Before any light is connected, the call returns NOT_CONNECTED with a message that starts
        // with the command's name.
        assertEquals(MeshState.ENGINE_ERR_NOT_CONNECTED.value to "BRIGHTNESS: mesh proxy node not connected",
            engine.setBrightness("Lamp", 10, onBrightness))
        provision("Lamp")
        assertEquals(MeshState.ENGINE_ERR_NOT_FOUND.value to "BRIGHTNESS: not exist device or group: Nobody",
            engine.setBrightness("Nobody", 10, onBrightness))
        // 51 is past the 0..50 brightness range; the hue 361 and the temperature 30001 below are
        // rejected the same way.
        assertEquals(MeshState.ENGINE_ERR_INVALID_ARGS.value, engine.setBrightness("Lamp", 51, onBrightness).first)
        assertEquals(MeshState.ENGINE_ERR_INVALID_ARGS.value, engine.setHSL("Lamp", 361, 0, 0).first)
        assertEquals(MeshState.ENGINE_ERR_INVALID_ARGS.value, engine.setCTL("Lamp", 10, 30001).first)
        // Each of the three rejected setBrightness calls also calls back with 1; setHSL and setCTL
        // are called here without a callback.
        assertEquals(listOf(1, 1, 1), results)
    }
}
