/*
 * Validates the preconditions of a mesh command through a fluent chain of checks, then runs the
 * command and reduces the outcome to an ordinal and message pair. Each check goes through
 * checkFun, which skips it once result is set, so the first failing check in the chain decides the
 * outcome and later checks do nothing. The configuration calls filterState, unKnownExceptionState
 * and handlerError only store values that checkFilter and run read later, so they must come before
 * those calls. The companion holds state shared by every instance: the lastTime throttle and the
 * IS_LDC_VALUE switch that sets the colour ranges.
 */
package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.TagObject
import com.evbenia.meshenginelib.apihelper.MeshDeviceHelper
import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.core.MeshServiceHelper
import com.evbenia.meshenginelib.db.dao.MeshConfigFileDaoHelper
import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.manager.MeshDeviceManager
import com.evbenia.meshenginelib.manager.MeshGroupManager
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.logfile.FileWrite
import java.util.UUID

class Checker(private val command: MeshCommand) : TagObject() {
    /**
     * State reported when checkFilter throttles a call; with this default, a throttled call skips
     * the callback in run yet is treated as success, with no error log and no handler call.
     */
    private var filterState: MeshState? = MeshState.ENGINE_SUCCESS
    /**
     * Used by run when the callback throws; the elvis fallback there only matters because the
     * field type is nullable.
     */
    private var exceptionState: MeshState? = MeshState.ENGINE_ERR_INVALID_STATE
    private var errorHandler: ((MeshCommand, Pair<MeshState, String>) -> Unit)? = null
    /**
     * Null means every check so far has passed; once a check sets it, later checks are skipped,
     * though a single check may assign it more than once.
     */
    private var result: Pair<MeshState, String>? = null

    // Runs a check only while no earlier check has produced a result
    private fun checkFun(f: () -> Unit): Checker {
        if (result == null) {
            f()
            // Logs only if this check set a result, since an earlier result would have skipped the
            // block entirely.
            result?.run { LogHelper.w(TAG, "Check Result: $this") }
        }
        return this
    }

    /**
     * The two when blocks are independent, so with both names empty the later assignment wins and
     * "empty provisionName" is reported.
     */
    fun checkValidNetworkName(networkName: String, provisionName: String): Checker = checkFun {
        when {
            networkName.isEmpty() -> result = Pair(MeshState.ENGINE_ERR_INVALID_ARGS, "empty networkName")
            // Existence is decided by the network name alone, and it is consulted only when
            // networkName is not empty.
            isNetworkAndProvisionNameExist(networkName, provisionName) ->
                result = Pair(MeshState.ENGINE_ERR_INVALID_ARGS, "exist network: $networkName $provisionName")
        }

        when {
            provisionName.isEmpty() -> result = Pair(MeshState.ENGINE_ERR_INVALID_ARGS, "empty provisionName")
        }
    }

    fun checkExistNetwork(networkName: String, provisionName: String): Checker = checkFun {
        if (!isNetworkAndProvisionNameExist(networkName, provisionName)) {
            result = Pair(MeshState.ENGINE_ERR_NOT_FOUND, "not exist network: $networkName $provisionName")
        }
    }

    fun checkValidDeviceName(name: String): Checker = checkFun {
        when {
            name.isEmpty() -> {
                result = Pair(MeshState.ENGINE_ERR_INVALID_ARGS, "empty deviceName")
            }
            isDeviceNameExist(name) -> result = Pair(MeshState.ENGINE_ERR_INVALID_ARGS, "exist device: $name")
        }

    }

    fun checkExistDevice(name: String): Checker = checkFun {
        if (!isDeviceNameExist(name)) {
            result = Pair(MeshState.ENGINE_ERR_NOT_FOUND, "not exist device: $name")
        }
    }

    /**
     * Fails with ENGINE_ERR_NOT_FOUND when some device already has this UUID and passes when the
     * UUID is free.
     */
    fun checkExistUUID(uuid: String): Checker = checkFun {
        if (!isUUIDFree(uuid)) {
            result = Pair(MeshState.ENGINE_ERR_NOT_FOUND, "The device exists in the mesh")
        }
    }

    fun checkValidGroupName(name: String): Checker = checkFun {
        when {
            name.isEmpty() -> result = Pair(MeshState.ENGINE_ERR_INVALID_ARGS, "empty groupName")
            isGroupNameExist(name) -> result = Pair(MeshState.ENGINE_ERR_INVALID_ARGS, "exist group: $name")
        }
    }

    /**
     * Device names are tested before group names, so a name used by both reports "exist device".
     */
    fun checkValidDeviceOrGroupName(name: String): Checker = checkFun {
        when {
            name.isEmpty() -> result = Pair(MeshState.ENGINE_ERR_INVALID_ARGS, "empty Name")
            isDeviceNameExist(name) -> result = Pair(MeshState.ENGINE_ERR_INVALID_ARGS, "exist device: $name")
            isGroupNameExist(name) -> result = Pair(MeshState.ENGINE_ERR_INVALID_ARGS, "exist group: $name")
        }
    }

    fun checkExistGroup(name: String): Checker = checkFun {
        if (!isGroupNameExist(name)) {
            result = Pair(MeshState.ENGINE_ERR_NOT_FOUND, "not exist group: $name")
        }
    }

    fun checkExistDeviceOrGroup(name: String): Checker = checkFun {
        // Passes when the name matches either a group or a device.
        if (!isGroupNameExist(name) && !isDeviceNameExist(name)) {
            result = Pair(MeshState.ENGINE_ERR_NOT_FOUND, "not exist device or group: $name")
        }
    }

    fun checkMeshAttach(): Checker = checkFun {
        if (!isMeshAvailable()) {
            result = Pair(MeshState.ENGINE_SERVICE_NOT_CONNECTED, "mesh not attach")
        }
    }

    fun checkServiceAttach(): Checker = checkFun {
        if (!isServiceAvailable()) {
            result = Pair(MeshState.ENGINE_SERVICE_NOT_CONNECTED, "service not attach")
        }
    }

    /**
     * Both tests run, so if neither is available the service message overwrites the mesh message.
     */
    fun checkMeshAndServiceAttach(): Checker = checkFun {
        if (!isMeshAvailable()) {
            result = Pair(MeshState.ENGINE_SERVICE_NOT_CONNECTED, "mesh not attach")
        }
        if (!isServiceAvailable()) {
            result = Pair(MeshState.ENGINE_SERVICE_NOT_CONNECTED, "service not attach")
        }
    }

    /**
     * Tests the connection flag rather than the service-start flag, and reports
     * ENGINE_ERR_NOT_CONNECTED instead of ENGINE_SERVICE_NOT_CONNECTED.
     */
    fun checkServiceConnect(): Checker = checkFun {
        if (!isServiceConnected()) {
            result = Pair(MeshState.ENGINE_ERR_NOT_CONNECTED, "mesh proxy node not connected")
        }
    }

    fun checkFilter(enableFilter: Boolean, durationMs: Long = DEFAULT_DURATION): Checker =
        checkFun {
            if (enableFilter) {
                // Throttle on the shared lastTime. With lastTime=1000 and the default 370 ms, a
                // call at 1300 gives 300, which is not above 370, so it is filtered; a call at
                // 1400 gives 400 and passes, setting lastTime=1400. Filtered calls do not move
                // lastTime, and calls with the filter off neither read nor move it.
                if ((System.currentTimeMillis() - lastTime) > durationMs) {
                    lastTime = System.currentTimeMillis()
                } else {
                    // filterState is never null here, because its default and its setter value are
                    // both non-null.
                    result = Pair(filterState!!, "action filter")
                }
            }
        }

    /**
     * Each range is inclusive and tested on its own, so when several values are out of range the
     * last one tested (lightness) is the one reported.
     */
    fun checkHSLValue(hue: Int, sat: Int, lightness: Int): Checker = checkFun {
        when {
            hue !in 0..MAX_HUE_VALUE -> result =
                Pair(MeshState.ENGINE_ERR_INVALID_ARGS, "invalid hue(0~$MAX_HUE_VALUE): $hue")
        }

        when {
            sat !in 0..MAX_SAT_VALUE -> result =
                Pair(MeshState.ENGINE_ERR_INVALID_ARGS, "invalid sat(0~$MAX_SAT_VALUE): $sat")
        }

        when {
            lightness !in 0..(MAX_LIGHTNESS_VALUE) -> result =
                Pair(MeshState.ENGINE_ERR_INVALID_ARGS, "invalid lightness(0~$MAX_LIGHTNESS_VALUE): $lightness")
        }
    }

    /**
     * The temperature limit is fixed at 30000 and does not follow IS_LDC_VALUE.
     */
    fun checkCTLValue(temp: Int, lightness: Int): Checker = checkFun {
        when {
            temp !in 0..MAX_TEMP_VALUE -> result =
                Pair(MeshState.ENGINE_ERR_INVALID_ARGS, "invalid temp(0~$MAX_TEMP_VALUE): $temp")
        }

        when {
            lightness !in 0..MAX_LIGHTNESS_VALUE -> result =
                Pair(MeshState.ENGINE_ERR_INVALID_ARGS, "invalid lightness(0~$MAX_LIGHTNESS_VALUE): $lightness")
        }
    }

    fun checkLightnessValue(lightness: Int): Checker = checkFun {
        when {
            lightness !in 0..MAX_LIGHTNESS_VALUE -> result =
                Pair(MeshState.ENGINE_ERR_INVALID_ARGS, "invalid lightness(0~$MAX_LIGHTNESS_VALUE): $lightness")
        }
    }

    fun filterState(status: MeshState): Checker {
        filterState = status
        return this
    }

    fun unKnownExceptionState(status: MeshState): Checker {
        exceptionState = status
        return this
    }

    /**
     * The handler is called only from run, and only for a non-success result, after that result is
     * written to the log file.
     */
    fun handlerError(eh: (MeshCommand, Pair<MeshState, String>) -> Unit): Checker {
        errorHandler = eh
        return this
    }

    /**
     * The callback runs only when every check passed, and its returned pair becomes the result. An
     * Exception thrown by it is logged three ways and turned into exceptionState with the
     * exception's text.
     */
    fun run(cb: (MeshCommand) -> Pair<MeshState, String>?): Pair<Int, String> {
        if (result == null) {
            result = try {
                cb(command)
            } catch (e: Exception) {
                FileWrite.getInstance().save(FileWrite.getInstance().throwableError(e), FileWrite.Level.ERROR)
                LogUtil.e(e)
                LogHelper.e(TAG, e)
                Pair(exceptionState ?: MeshState.ENGINE_ERR_INVALID_STATE, e.toString())
            }
        }

        // A success result, whether from the callback or from a default filterState, skips both
        // the file log and the handler.
        if (result!!.first != MeshState.ENGINE_SUCCESS) {
            FileWrite.getInstance().save(result.toString(), FileWrite.Level.ERROR)
            errorHandler?.invoke(command, result!!)
        }

        // The state is returned as its enum ordinal, and the message is prefixed with command.str,
        // e.g. "<str>: empty groupName".
        return Pair(result!!.first.ordinal, "${command.str}: ${result!!.second}")
    }

    companion object {
        const val DEFAULT_DURATION = 370L
        /**
         * Global switch read on every access through the getters below, so changing it affects
         * later checks. When true the ranges are hue 0..360, sat 0..100 and lightness 0..50; when
         * false each is 0..65535.
         */
        var IS_LDC_VALUE = false
        val MAX_SAT_VALUE: Int
            get() = if (IS_LDC_VALUE) 100 else 0xFFFF

        val MAX_HUE_VALUE: Int
            get() = if (IS_LDC_VALUE) 360 else 0xFFFF

        val MAX_LIGHTNESS_VALUE: Int
            get() = if (IS_LDC_VALUE) 50 else 0xFFFF


        const val MAX_TEMP_VALUE = 30000

        /**
         * Shared by all instances and starting at 0, so the first filtered call always passes.
         */
        var lastTime: Long = 0L

        /**
         * Check device name exist
         *
         * @param name device name
         * @return         device name exist
         */
        fun isDeviceNameExist(name: String): Boolean =
            MeshDeviceManager.existDeviceByName(name)

        // Returns true when no device's UUID matches the given uuid
        fun isUUIDFree(uuid: String): Boolean {
            val deviceUUIDs = MeshDeviceHelper.getAllDevice().map { it.deviceUUID }
            // Each stored UUID byte array is hashed into a name-based UUID and its string form
            // compared exactly, so the argument must use the same lowercase hyphenated form. With
            // no devices, the result is true.
            return deviceUUIDs.none { UUID.nameUUIDFromBytes(it).toString() == uuid }
        }

        fun isDeviceOnline(name: String): Boolean =
            MeshDeviceManager.isDeviceOnline(name)

        /**
         * Check group name exist
         *
         * @param name group name
         * @return         group name exist
         */
        fun isGroupNameExist(name: String): Boolean = MeshGroupManager.existGroupByName(name)

        fun isGroupOnline(name: String): Boolean =
            MeshGroupManager.isGroupOnline(name)

        /**
         * Check mesh network name exist
         *
         * @param networkName network name
         * @return mesh network name exist
         */
        fun isNetworkAndProvisionNameExist(networkName: String, provisionName: String): Boolean =
            MeshConfigFileDaoHelper.existMeshConfig(networkName)

        /**
         * mesh is attached
         *
         * @return mesh is attached
         */
        fun isMeshAvailable(): Boolean = MeshCore.getInstance().isAttachMesh

        fun isServiceAvailable(): Boolean = MeshServiceHelper.isServiceStart

        /**
         * Short-circuits when the mesh is unavailable; checkMeshAndServiceAttach tests the two
         * flags separately instead, so it can choose a message.
         */
        fun isMeshAndServiceAvailable(): Boolean = isMeshAvailable() && isServiceAvailable()

        fun isServiceConnected(): Boolean = MeshServiceHelper.isConnected
    }

}
