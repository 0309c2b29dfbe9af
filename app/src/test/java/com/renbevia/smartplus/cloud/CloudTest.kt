/*
 * Exercises the app's account, sync, firmware and remote-command code against CloudStandIn, a
 * local firmware server and SimulatedLights. Each test starts from a reset cloud state and drives
 * ThinCloudManager through call, which waits on the shared callback for an answer. idleUntil waits
 * on asynchronous work by alternating fake main-looper time with short real sleeps, so network
 * threads can finish. Lights are torn down after every test, and the firmware server is started
 * once for the whole class.
 */
package com.renbevia.smartplus.cloud

import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.preference.PreferenceManager
import co.yonomi.thincloud.tcsdk.thincloud.CloudStandIn
import co.yonomi.thincloud.tcsdk.thincloud.ThincloudAPI
import co.yonomi.thincloud.tcsdk.thincloud.models.Device
import co.yonomi.thincloud.tcsdk.thincloud.models.User
import com.evbenia.meshenginelib.db.dao.MeshConfigFileDaoHelper
import com.google.gson.JsonObject
import com.renbevia.smartplus.BuildConfig
import com.renbevia.smartplus.api.ITCManagerCallback
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.appservice.ThinCloudSyncService
import com.renbevia.smartplus.appservice.ThinCloudSyncUtils
import com.renbevia.smartplus.data.repository.Api2Service
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.presentation.Lights
import com.renbevia.smartplus.presentation.refactor_view.adddevice.fetchOtaFileUrl
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.utils.NetworkQueue
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Response
import standin.firmware.FirmwareServer
import standin.lights.SimulatedLights

/** The cloud account, the sync service, the firmware server and voice commands, through the app's own classes. */
@RunWith(RobolectricTestRunner::class)
class CloudTest {
    private val email = "ann@example.com"
    /**
     * Read through the getter on every use, so it always follows whichever engine
     * MeshEngineManager holds at the time.
     */
    private val engine get() = MeshEngineManager.shared.mEngine
    /**
     * Holds one (command, code, payload) triple per answer. Code 0 marks success; otherwise the
     * error code and message are kept.
     */
    private val results = mutableListOf<Triple<String, Int, Any?>>()
    private val cb = object : ITCManagerCallback {
        override fun responseSuccess(cmd: String, obj: Any?) { results += Triple(cmd, 0, obj) }
        override fun responseError(cmd: String, code: Int, message: String?) { results += Triple(cmd, code, message) }
    }

    companion object {
        /**
         * 64 bytes counting 0 to 63, written to the server and compared with what the download
         * returns.
         */
        private val firmware = ByteArray(64) { it.toByte() }

        @BeforeClass
        @JvmStatic
        fun startServer() {
            val folder = Files.createTempDirectory("fw").toFile()
            File(folder, "mesh/Lamp").mkdirs()
            File(folder, "mesh/Lamp/0x0301_1.2.bin").writeBytes(firmware)
            // Both base URLs point at the same local server and are set once, before any test
            // runs.
            BuildConfig.BASE_URL = FirmwareServer.start(folder, 0)
            BuildConfig.BASE_URL_2 = BuildConfig.BASE_URL
        }
    }

    @Before
    fun setUp() = CloudStandIn.reset()

    @After
    fun tearDown() = Lights.tearDown()

    private fun idleUntil(what: String, done: () -> Boolean) {
        // At most 600 rounds, each of 100 ms looper time and 50 ms real time, so a test waits up
        // to 60 s of fake time and 30 s of real time before failing.
        repeat(600) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        fail("never: $what")
    }

    /** Runs one ThinCloudManager call and returns (code, result): code 0 on success. */
    private fun call(op: () -> Unit): Pair<Int, Any?> {
        // Cleared first so the wait below ends only on this call's answer. The last entry is
        // returned in case more than one arrives.
        results.clear()
        op()
        idleUntil("an answer") { results.isNotEmpty() }
        return results.last().let { it.second to it.third }
    }

    private fun signIn() {
        CloudStandIn.addUser(email, "secret1")
        // The user is added ready to sign in, without going through create and verify.
        assertEquals(0, call { ThinCloudManager.loginUser(email, "secret1", cb) }.first)
    }

    @Test
    fun accountCreatedVerifiedSignedInAndRenamed() {
        assertEquals(0, call { ThinCloudManager.createUser(email, "secret1", cb) }.first)
        // Signing in before verification is refused with 400.
        assertEquals(400, call { ThinCloudManager.loginUser(email, "secret1", cb) }.first)
        assertEquals(400, call { ThinCloudManager.verifyUser(email, "000000x", cb) }.first)
        assertEquals(0, call { ThinCloudManager.resendCode(email, cb) }.first)
        // The right code is read from CloudStandIn, and the success carries 204 as its payload.
        assertEquals(0 to 204, call { ThinCloudManager.verifyUser(email, CloudStandIn.lastCode(email), cb) })
        val (code, message) = call { ThinCloudManager.loginUser(email, "wrong", cb) }
        assertEquals(400, code)
        assertTrue(message.toString().contains("Incorrect username or password."))

        assertEquals(0, call { ThinCloudManager.loginUser(email, "secret1", cb) }.first)
        // Signing in keeps exactly one user row, holding the cloud's user id and the API's current
        // access token.
        val kept = AppDatabase.instance.userDao.users.single()
        assertEquals(CloudStandIn.user(email).userId(), kept.userId)
        assertEquals(ThincloudAPI.getInstance().accessToken(), kept.accessToken)

        assertEquals(0, call { ThinCloudManager.updateUserWithName("Ann", "Lee", email, cb) }.first)
        // The first and last names are stored joined by $$, and getUser returns that joined form.
        assertEquals("Ann\$\$Lee", CloudStandIn.user(email).name())
        @Suppress("UNCHECKED_CAST")
        assertEquals("Ann\$\$Lee", (call { ThinCloudManager.getUser(cb) }.second as Response<User>).body()!!.name())
    }

    @Test
    fun passwordForgottenAndReset() {
        CloudStandIn.addUser(email, "secret1")
        assertEquals(0, call { ThinCloudManager.forgotPassword(email, cb) }.first)
        // A wrong code is refused. The right code then sets the new password, after which only the
        // new password signs in.
        assertEquals(400, call { ThinCloudManager.verifyForgotPassword(email, "secret2", "000000x", cb) }.first)
        assertEquals(0, call { ThinCloudManager.verifyForgotPassword(email, "secret2", CloudStandIn.lastCode(email), cb) }.first)
        assertEquals(400, call { ThinCloudManager.loginUser(email, "secret1", cb) }.first)
        assertEquals(0, call { ThinCloudManager.loginUser(email, "secret2", cb) }.first)
    }

    @Test
    fun syncServiceUploadsReconcilesAndDownloads() {
        signIn()
        Lights.provision("Lamp", "Kitchen")
        // A cloud record named Ghost, with no light of that name in the mesh.
        val stray = JsonObject().apply {
            addProperty("name", "Ghost"); addProperty("deviceMeshName", "Ghost")
            for (key in listOf("hue", "saturation", "brightness", "temperature")) addProperty(key, 0)
        }
        call { ThinCloudManager.createDevice(Device().devicetypeId("x").physicalId("1").custom(stray), cb) }

        // The service is created and started once; the waits below rely on it staying active until
        // destroy.
        val service = Robolectric.buildService(ThinCloudSyncService::class.java).create().startCommand(0, 1)
        // The wait ends only when the network file names Kitchen and the cloud holds Lamp alone,
        // meaning Ghost was deleted and Lamp was created.
        idleUntil("first upload and reconciliation") {
            CloudStandIn.file(email, "meshNetwork")?.contains("Kitchen") == true &&
                CloudStandIn.devices(email).map { it.custom().get("deviceMeshName").asString } == listOf("Lamp")
        }
        assertEquals("sylvania-a19-c", CloudStandIn.devices(email).single().devicetypeId())

        // A rename inside the engine must lead to a new upload without any explicit call.
        engine.renameCom("Kitchen", "Den")
        idleUntil("upload after a change") { CloudStandIn.file(email, "meshNetwork")?.contains("Den") == true }

        // another phone uploads a newer file, with the room named Attic
        val newer = CloudStandIn.file(email, "meshNetwork")!!.replace("Den", "Attic")
        // The file is uploaded through putNetworkFile, so the cloud copy changes the way another
        // phone's would.
        call { ThinCloudManager.putNetworkFile("meshNetwork", newer, cb) }
        // The local timestamp drops to 1 and GET_USER_FILE is queued; the import shows up as an
        // Attic group in the engine.
        AppDatabase.instance.updateUserTimestamp(1)
        NetworkQueue.instance.addCommandToQueue(NetworkQueue.GET_USER_FILE)
        idleUntil("download and import") { "Attic" in engine.getAllGroups() }
        service.destroy()
    }

    @Test
    fun syncServiceFetchesANewerFileAgainAfterAFailedImport() {
        signIn()
        Lights.provision("Lamp", "Kitchen")
        val service = Robolectric.buildService(ThinCloudSyncService::class.java).create().startCommand(0, 1)
        idleUntil("first upload") { CloudStandIn.file(email, "meshNetwork")?.contains("Kitchen") == true }
        val good = CloudStandIn.file(email, "meshNetwork")!!.replace("Kitchen", "Attic")
        // another phone's newer file can't be imported at first, then is readable under the same version
        ThincloudAPI.getInstance().spec.putFile("meshNetwork", "{}").execute()
        AppDatabase.instance.updateUserTimestamp(1)
        var failed = false
        // The queue callback reports ok as false for the unreadable file.
        NetworkQueue.instance.addCommandToQueue(NetworkQueue.GET_USER_FILE) { ok, _ -> failed = !ok }
        idleUntil("failed import") { failed }
        ThincloudAPI.getInstance().spec.putFile("meshNetwork", good).execute()
        NetworkQueue.instance.addCommandToQueue(NetworkQueue.GET_USER_FILE)
        // The second queued fetch must import the file that is now readable.
        idleUntil("download and import") { "Attic" in engine.getAllGroups() }
        service.destroy()
    }

    @Test
    fun syncUtilsKeepOneRecordPerLightAmongRecordsWithANameAlone() {
        signIn()
        Lights.provision("Lamp", "Kitchen")
        Lights.provision("Bulb", "Kitchen")
        // Three records: Lamp and Bulb with a matching deviceMeshName, and Old with a name alone.
        for (names in listOf(listOf("Lamp", "Lamp"), listOf("Old"), listOf("Bulb", "Bulb"))) {
            val custom = JsonObject().apply { addProperty("name", names[0]); names.getOrNull(1)?.let { addProperty("deviceMeshName", it) } }
            call { ThinCloudManager.createDevice(Device().devicetypeId("x").physicalId("1").custom(custom), cb) }
        }
        // a record with a name alone, not in the mesh, is deleted
        ThinCloudSyncUtils.syncCloudDevicesWithNetwork(CloudStandIn.devices(email))
        idleUntil("old record deleted") { CloudStandIn.devices(email).size == 2 }
        // The two records tied to mesh lights survive without duplicates and in their original
        // order.
        assertEquals(listOf("Lamp", "Bulb"), CloudStandIn.devices(email).map { it.custom().get("deviceMeshName").asString })
    }

    @Test
    fun syncDataAnswersWhenThePhonesNetworkCannotBeOpened() {
        // on the untouched default network, the phone's own network exists but can't be read
        val app = RuntimeEnvironment.getApplication()
        // The phone's own network is named from ANDROID_ID. Creating it and then opening the
        // default DNetwork leaves it stored but not current.
        val id = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
        engine.createNetwork("Provisioner_$id", "Network_$id")
        engine.openNetwork("DNetworkProvisioner", "DNetwork")
        // Its saved config is overwritten with text that cannot be parsed.
        File(app.filesDir, MeshConfigFileDaoHelper.getMeshConfigFilePath("Network_$id")).writeText("unreadable")
        var opened: Boolean? = null
        // Unconfined runs syncData on this thread until its first suspension; idling afterwards
        // lets it finish.
        CoroutineScope(Dispatchers.Unconfined).launch { opened = ThinCloudSyncUtils.syncData("") }
        Lights.idle(1000)
        // The result is false rather than null, so syncData gave an answer instead of staying
        // suspended.
        assertEquals(false, opened)
    }

    @Test
    fun firmwareDescriptionAndFileFromTheServer() = runBlocking {
        // runBlocking lets the suspending fetch run inline.
        val description = fetchOtaFileUrl()
        assertEquals(200, description.code)
        // The description body is JSON keyed by product name, and each entry has a version and an
        // fwFile path.
        val lamp = com.google.gson.JsonParser.parseString(description.body).asJsonObject.getAsJsonObject("Lamp")
        assertEquals("1.2", lamp.get("version").asString)
        // The download returns exactly the bytes put in the server folder.
        val file = Api2Service.getDownLoadTaskApi().download(lamp.get("fwFile").asString)
        assertArrayEquals(firmware, file.body()!!.bytes())
    }

    @Test
    fun voiceCommandsCarriedOutAndAnswered() {
        signIn()
        Lights.provision("Lamp", "Kitchen")
        Lights.provision("Bulb", "Kitchen")
        Lights.provision("Spot", "Hall")
        // With an empty cloud list, every mesh light gets a new cloud record.
        ThinCloudSyncUtils.syncCloudDevicesWithNetwork(emptyList())
        idleUntil("cloud devices") { CloudStandIn.devices(email).size == 3 }
        @Suppress("UNCHECKED_CAST")
        ThinCloudSyncUtils.insertDevices((call { ThinCloudManager.getDevices(cb) }.second as Response<List<Device>>).body())
        // Maps each mesh name to its cloud device id.
        val ids = CloudStandIn.devices(email).associate { it.custom().get("deviceMeshName").asString to it.deviceId() }
        val lamp = SimulatedLights.byName("T-Lamp")
        val bulb = SimulatedLights.byName("T-Bulb")
        val spot = SimulatedLights.byName("T-Spot")

        // Sends one update_state to several cloud ids and delivers it. It waits for completion,
        // then gives the lights a further second of looper time.
        fun batch(data: String, vararg names: String) {
            val id = CloudStandIn.sendBatch("update_state", com.google.gson.JsonParser.parseString(data).asJsonObject,
                *names.map { ids[it] }.toTypedArray())
            CloudStandIn.deliver()
            idleUntil("answer to $data") { CloudStandIn.answer(id)?.state() == "completed" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        }
        batch("""{"power": false}""", "Lamp")
        // Only Lamp turns off; Bulb shares its room but was not named.
        assertEquals(listOf(0, 1, 1), listOf(lamp.onOff, bulb.onOff, spot.onOff))
        val get = CloudStandIn.sendCommand(ids["Lamp"], "get_state", JsonObject())
        CloudStandIn.deliver()
        idleUntil("get_state answered") { CloudStandIn.answer(get)?.state() == "completed" }
        // get_state answers with the light's current power, which is off after the first batch.
        assertEquals(false, CloudStandIn.answer(get).response().result().get("power").asBoolean)
        batch("""{"power": false}""", "Lamp", "Bulb")
        assertEquals(listOf(0, 0, 1), listOf(lamp.onOff, bulb.onOff, spot.onOff))
        batch("""{"temperature": 5000}""", "Lamp", "Bulb")
        assertEquals(listOf(5000, 5000), listOf(lamp.temperature, bulb.temperature))
        // 30 %, for one light and for a room, as the device screen sets it
        batch("""{"brightness": 30}""", "Spot")
        batch("""{"brightness": 30}""", "Lamp", "Bulb")
        // 30 % of the 0 to 65535 scale is 19660.5, and the tolerance of 655 allows one percent of
        // full scale either way.
        listOf(spot, lamp, bulb).forEach { assertEquals(65535 * 0.3, it.lightness.toDouble(), 655.0) }
        batch("""{"hue": 120, "saturation": 100, "brightness": 100}""", "Spot")
        // 120 * 65535 / 360 is 21845 with integer division.
        assertEquals(120 * 65535 / 360, spot.hue)

        val on = CloudStandIn.sendCommand(ids["Lamp"], "update_state", JsonObject().apply { addProperty("power", true) })
        CloudStandIn.deliver()
        // The wait ends only when the answer is complete and the light is on.
        idleUntil("update_state answered") { CloudStandIn.answer(on)?.state() == "completed" && lamp.onOff == 1 }
        assertEquals(true, CloudStandIn.answer(on).response().result().get("power").asBoolean)

        // one command per light, for lights in two rooms: every time, the lights follow at once
        for (power in listOf(false, true)) {
            // Separate update_state commands go to Lamp in Kitchen and Spot in Hall, delivered
            // together, once off and once on.
            val sent = listOf("Lamp", "Spot").map { CloudStandIn.sendCommand(ids[it], "update_state", JsonObject().apply { addProperty("power", power) }) }
            CloudStandIn.deliver()
            idleUntil("answers to power $power") { sent.all { CloudStandIn.answer(it)?.state() == "completed" } }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            assertEquals(if (power) listOf(1, 1) else listOf(0, 0), listOf(lamp.onOff, spot.onOff))
        }
    }

    /** Signs in, provisions the lights (name to room) and puts them in the cloud and the database; returns name to cloud id. */
    private fun lightsInCloud(vararg lights: Pair<String, String>): Map<String, String> {
        signIn()
        lights.forEach { Lights.provision(it.first, it.second) }
        ThinCloudSyncUtils.syncCloudDevicesWithNetwork(emptyList())
        // Waits until the cloud holds one record per provisioned light.
        idleUntil("cloud devices") { CloudStandIn.devices(email).size == lights.size }
        @Suppress("UNCHECKED_CAST")
        ThinCloudSyncUtils.insertDevices((call { ThinCloudManager.getDevices(cb) }.second as Response<List<Device>>).body())
        return CloudStandIn.devices(email).associate { it.custom().get("deviceMeshName").asString to it.deviceId() }
    }

    @Test
    fun batchCommandsArrivingTogetherEachCarryTheirOwnSettings() {
        // Solo and Lone are in no room
        val ids = lightsInCloud("Lamp" to "Kitchen", "Bulb" to "Kitchen", "Spot" to "Hall",
            "Solo" to "SYLVANIA_ALL_DEVICE_GROUP", "Lone" to "SYLVANIA_ALL_DEVICE_GROUP")
        val (lamp, bulb, spot, solo, lone) = listOf("Lamp", "Bulb", "Spot", "Solo", "Lone").map { SimulatedLights.byName("T-$it") }
        fun batch(data: String, vararg names: String) = CloudStandIn.sendBatch("update_state",
            com.google.gson.JsonParser.parseString(data).asJsonObject, *names.map { ids[it] }.toTypedArray())
        fun answered(vararg sent: String) {
            idleUntil("answers") { sent.all { CloudStandIn.answer(it)?.state() == "completed" } }
            Lights.idle(1000)
        }
        // two rooms at once
        answered(batch("""{"brightness": 30}""", "Lamp", "Bulb"), batch("""{"temperature": 5000}""", "Spot"))
        listOf(lamp, bulb).forEach { assertEquals(65535 * 0.3, it.lightness.toDouble(), 655.0) }
        assertEquals(5000, spot.temperature)
        // two lights in no room at once: both device lookups come back before either light is set
        val sent = listOf(batch("""{"brightness": 30}""", "Solo"), batch("""{"temperature": 5000}""", "Lone"))
        repeat(2) { Lights.idle(); Thread.sleep(300) }
        answered(*sent.toTypedArray())
        assertEquals(65535 * 0.3, solo.lightness.toDouble(), 655.0)
        assertEquals(5000, lone.temperature)
        // a light in a room and one in none, in one batch
        answered(batch("""{"power": false}""", "Spot", "Solo"))
        // Lone was not named, so it stays on.
        assertEquals(listOf(0, 0, 1), listOf(spot.onOff, solo.onOff, lone.onOff))
    }

    @Test
    fun hueAloneAndCommandsAfterAReadAreCarriedOut() {
        val ids = lightsInCloud("Lamp" to "Kitchen", "Bulb" to "Kitchen", "Spot" to "Hall")
        val (lamp, bulb, spot) = listOf("Lamp", "Bulb", "Spot").map { SimulatedLights.byName("T-$it") }
        // Builds the command body from pairs, putting Boolean values as booleans and all others as
        // numbers. After sending, it idles, sleeps 200 ms and idles again.
        fun send(name: String, command: String, vararg data: Pair<String, Any>) = CloudStandIn.sendCommand(ids[name], command,
            JsonObject().apply { data.forEach { (k, v) -> if (v is Boolean) addProperty(k, v) else addProperty(k, v as Number) } })
            .also { Lights.idle(); Thread.sleep(200); Lights.idle() }
        fun answered(vararg sent: String) = idleUntil("answers") { sent.all { CloudStandIn.answer(it)?.state() == "completed" } }
        // hue alone, for a light and for a room
        answered(send("Spot", "update_state", "hue" to 240))
        Lights.idle(1000)
        // 240 * 65535 / 360 is 43690.
        assertEquals(240 * 65535 / 360, spot.hue)
        answered(CloudStandIn.sendBatch("update_state", JsonObject().apply { addProperty("hue", 120) }, ids["Lamp"], ids["Bulb"]))
        Lights.idle(1000)
        assertEquals(listOf(120 * 65535 / 360, 120 * 65535 / 360), listOf(lamp.hue, bulb.hue))
        // a read and a change of one light in the same window, then a later change
        send("Lamp", "get_state")
        answered(send("Lamp", "update_state", "power" to false))
        answered(send("Lamp", "update_state", "power" to true))
        Lights.idle(1000)
        // The later on command must still take effect.
        assertEquals(1, lamp.onOff)
    }

    @Test
    fun networkFileUploadedAfterARestartIsStampedWithTheTimeOfNow() {
        signIn()
        // the server time was kept an hour into the last boot; this boot's clock began again from zero
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putLong("server_time", System.currentTimeMillis()).putLong("elapse_real_time", SystemClock.elapsedRealtime() + 3_600_000).commit()
        assertEquals(0, call { ThinCloudManager.putNetworkFile("meshNetwork", "{}", cb) }.first)
        // The uploaded networkJsonVersion is in seconds and must be within 60 of the current time,
        // not shifted by the stored hour.
        assertEquals(System.currentTimeMillis() / 1000.0, CloudStandIn.user(email).custom().networkJsonVersion().toDouble(), 60.0)
    }
}
