/*
 * Drives a Bluetooth mesh network through a mesh engine library and reports every outcome both to
 * the caller and to registered observers. Each public command runs a chain of Checker conditions,
 * sends an error through handlerError if one fails, and otherwise runs its block or starter
 * object. The block's MeshState and message pair becomes the returned status. Results go through
 * the on*Result helpers, which call the optional onCompletion directly and post one task per
 * observer to eHandler. Unrequested status reports from MeshComponentManager take the same path
 * with a null completion. The companion holds one instance, so init must run before getInstance,
 * and destroyController tears the library down.
 */
package com.renbevia.smartplus.meshmanagement

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler

import androidx.lifecycle.LifecycleOwner

import com.evbenia.meshenginelib.MeshEngineConfig
import com.evbenia.meshenginelib.apihelper.MeshConfigShareHelper
import com.evbenia.meshenginelib.apihelper.MeshDeviceHelper
import com.evbenia.meshenginelib.apihelper.MeshDeviceSearchHelper
import com.evbenia.meshenginelib.apihelper.MeshGroupHelper
import com.evbenia.meshenginelib.apihelper.MeshGroupMemberHelper
import com.evbenia.meshenginelib.apihelper.MeshKickOutHelper
import com.evbenia.meshenginelib.apihelper.MeshProvisionHelper
import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.core.MeshServiceHelper
import com.evbenia.meshenginelib.db.dao.DaoSessionHelper
import com.evbenia.meshenginelib.db.dao.MeshConfigFileDaoHelper
import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.manager.MeshComponentManager
import com.evbenia.meshenginelib.manager.MeshComponentManager.OnStatusChangeListener.*
import com.evbenia.meshenginelib.manager.MeshDeviceManager
import com.evbenia.meshenginelib.manager.MeshGroupManager
import com.evbenia.meshenginelib.telinkbase.model.MeshInfo
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo
import com.evbenia.meshenginelib.telinkbase.model.NodePhaseStatusChangedEvent
import com.evbenia.meshenginelib.telinkbase.model.json.MeshStorage
import com.google.gson.GsonBuilder
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.llog
import com.renbevia.smartplus.utils.logfile.FileWrite
import com.renbevia.smartplus.utils.logfile.FileWrite.Level
import com.telink.ble.mesh.core.message.MeshSigModel
import com.telink.ble.mesh.foundation.MeshService
import com.telink.ble.mesh.foundation.event.NetworkInfoUpdateEvent
import com.telink.ble.mesh.util.FileSystem

import java.io.File
import java.util.UUID

import kotlin.coroutines.resume
import kotlin.math.roundToInt

import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Engine bound to the mesh library. The init block wires library callbacks to the result helpers,
 * so status reports can reach observers before any command is issued.
 */
@SuppressLint("StaticFieldLeak")
open class TLMeshEngine(context: Context, meshEngineConfig: MeshEngineConfig) : MeshEngine() {

    /**
     * Nullable so destroyController can drop it. startScanMeshDevice falls back to no GPS when it
     * is null, and init dereferences it with !! only while it is still set.
     */
    internal var config: MeshEngineConfig? = meshEngineConfig

    /**
     * Constant true, and handed to MeshComponentManager through the listener's isTracingAck() in
     * init.
     */
    internal val isTracingAck: Boolean = true

    /**
     * Observer registrations in insertion order. Each dispatch posts one task per entry, so
     * observers are called in the order they were added.
     */
    private val changeEventHandlerPairList = mutableListOf<EngineChangeHandlerPair>()

    /**
     * Flipped only by startTracking and stopTracking. The same value is passed to checkFilter in
     * the set* commands and echoed as "isTracing" in their result maps.
     */
    internal var isTracing: Boolean = false
    /**
     * A single slot: getNodePhase replaces it on every call, and the listener in init forwards
     * each non-null phase event to whatever function it holds at that moment.
     */
    override var nodePhaseCallBack: ((NodePhaseStatusChangedEvent) -> Unit)? = null

    /**
     * Every observer callback is posted through this handler. destroyController sets it to null,
     * after which the dispatch loops post nothing.
     */
    private var eHandler: Handler? = null


    /**
     * Order matters here: the engine sets logging and the LDC flag first, then the database
     * session, the core, the service and the component manager. Only after that are listeners
     * attached, and the config fetch is started last.
     */
    init {
        FileWrite.getInstance().save("TLMeshEngine init", level = Level.INFO)
        // Library logging is routed into the app logger only when the config enables it. Otherwise
        // LogHelper keeps its defaults.
        if (config!!.isLogEnable) {
            LogHelper.setLevel(config!!.logLevel)
            LogHelper.addILogger(llog())
        }
        // The same config value goes to two checker classes: the app-side Checker used by the
        // commands below and the library's own Checker.
        Checker.IS_LDC_VALUE = config!!.isLDCValue
        com.evbenia.meshenginelib.Checker.IS_LDC_VALUE = config!!.isLDCValue
        // A no-argument Handler binds to the Looper of the constructing thread. That thread
        // therefore needs a Looper, and all observer callbacks later run on it.
        eHandler = Handler()

        DaoSessionHelper.init(context)
        MeshCore.init(context = context)
        MeshServiceHelper.start(context = context)
        MeshComponentManager.checkInit()
        // This one listener instance receives both the network sequence updates and the proxy
        // connection changes below.
        val statusListener = TLMeshEngineStatusListener(this)
        // Each network info update passes the new IV index and sequence number to the status
        // listener.
        MeshCore.getInstance().addEventListener(NetworkInfoUpdateEvent.EVENT_TYPE_NETWORKD_INFO_UPDATE) {
            statusListener.onMeshSeqChanged((it as NetworkInfoUpdateEvent).ivIndex, it.sequenceNumber)
        }
        // Unrequested status messages from the mesh are turned into ordinary command results with
        // a null completion, so only observers see them, tagged with the plain set command, such
        // as ON_OFF.
        MeshComponentManager.setOnStatusChangeListener(object :
            MeshComponentManager.OnStatusChangeListener {

            override fun onOnOffStatus(onOffStatus: TLOnOffStatus) {
                onOnOffResult(
                    onCompletion = null,
                    cmd = MeshCommand.ON_OFF,
                    componentName = onOffStatus.name,
                    status = onOffStatus.value,
                    success = true
                )
            }

            override fun onBrightnessStatus(brightnessStatus: TLBrightnessStatus) {
                onLightnessResult(
                    onCompletion = null,
                    cmd = MeshCommand.BRIGHTNESS,
                    componentName = brightnessStatus.name,
                    targetLightness = brightnessStatus.targetLightness,
                    presentLightness = brightnessStatus.presentLightness,
                    remainingTime = brightnessStatus.remainingTime,
                    success = true
                )
            }

            // This uses onHslResult's default null completion, which gives the same effect as the
            // explicit nulls in the other overrides.
            override fun onHslStatus(hslStatus: TLHslStatus) {
                onHslResult(
                    cmd = MeshCommand.HSL,
                    componentName = hslStatus.name,
                    hue = hslStatus.hue,
                    sat = hslStatus.saturation,
                    lightness = hslStatus.lightness,
                    success = true
                )
            }

            override fun onCtlStatus(ctlStatus: TLCtlStatus) {
                onCtlResult(
                    onCompletion = null,
                    cmd = MeshCommand.CTL,
                    componentName = ctlStatus.name,
                    presentLightness = ctlStatus.presentLightness,
                    presentTemperature = ctlStatus.presentTemp,
                    targetLightness = ctlStatus.targetLightness,
                    targetTemperature = ctlStatus.targetTemp,
                    remainingTime = ctlStatus.remainingTime,
                    success = true
                )
            }

            // Only status 1 is treated as a proxy connection. Any other value reports a
            // disconnect.
            override fun onNetworkStatusChanged(status: Int) {
                statusListener.onProxyConnect(status == 1)
            }

            override fun isTracingAck(): Boolean {
                return isTracingAck
            }

            // Null events are dropped, so nodePhaseCallBack only ever receives real events.
            override fun onNodePhaseStatusChanged(event: NodePhaseStatusChangedEvent?) {
                if (event != null) {
                    this@TLMeshEngine.nodePhaseCallBack?.invoke(event)
                }
            }
        })
        job.launch { fetchMeshConfig() }
        LogUtil.i("MeshEngine init")
    }


    /**
     * Success maps to 0 and failure to 1. This is the Int status passed to onCompletion by the
     * on/off, lightness, HSL and CTL helpers, while observers get the raw Boolean.
     */
    private fun boolToValue(bool: Boolean) = if (bool) 0 else 1

    /**
     * With no mesh config loaded, the value is returned unchanged. Example with minBrightness 10
     * and maxBrightness 90: forward, an input of 25 gives percent 50, then 80 × 50 / 100 + 10 =
     * 50. Reverse, an input of 50 gives percent (50 − 10) / 80 × 100 = 50, then 50 × 50 / 100 + 0
     * = 25.
     */
    internal fun convertBrightnessByRangeFromServer(
        lightness: Int,
        reverse: Boolean = false
    ): Int {
        // 范围是从 newMinBrightness - newMaxBrightness 映射成 0 - 50 范围内的值
        // 逆运算：范围是从 0 - 50 映射成 newMinBrightness - newMaxBrightness 范围内的值
        val p = MeshConfigManager.meshConfigFlow.value ?: return lightness

        // The reverse flag only swaps which range is the input and which is the output. The
        // arithmetic below is the same in both directions.
        val minValueInput = (if (reverse) p.minBrightness else 0.0f)
        val maxValueInput = (if (reverse) p.maxBrightness else 50.0f)
        val minValueOutput = (if (reverse) 0.0f else p.minBrightness)
        val maxValueOutput = (if (reverse) 50.0f else p.maxBrightness)

        // Works in Float/Double, so inputs outside the input range give percents below 0 or above
        // 100, and they map linearly past the output range.
        val percent = (lightness - minValueInput) / (maxValueInput - minValueInput) * 100.0
        val value = (maxValueOutput - minValueOutput) * percent / 100.0f + minValueOutput
        LogUtil.d("wayne_test setBrightness convert oriValue = $lightness percent = $percent value = $value valueInt = ${value.roundToInt()}")

        // roundToInt rounds half away from zero. For example, 12.5 becomes 13.
        return value.roundToInt()
    }


    /**
     * dispatch engine events
     */
    internal fun dispatchNetworkStatusChangeHandler(opcode: String, status: MeshState) {

        // The state flow stores OnConnected in place of CONNECT_SUCCESS, while observers below
        // still receive CONNECT_SUCCESS's own value.
        _meshStateFlow.value = if (status == MeshState.CONNECT_SUCCESS) MeshState.OnConnected else status

        for (pair in changeEventHandlerPairList) {
            // Each posted task captures its pair, so an observer removed after the post still
            // receives this event.
            eHandler?.post {
                pair.networkChangedHandler?.invoke(opcode, status.value)
            }
        }
    }

    /**
     * dispatch provision events
     */
    internal fun dispatchProvisionStatusChangeHandler(status: Int) {
        // Provision observers receive an empty opcode string together with the status value.
        for (pair in changeEventHandlerPairList) {
            eHandler?.post {
                pair.provisionChangedHandler?.invoke("", status)
            }
        }
    }

    /**
     * dispatch device scan events
     */
    private fun dispatchScanStatusChangeHandler(device: BluetoothDevice?, name: String, uuid: UUID) {
        // Called only from onScanResult, so every scan event also produces a command dispatch for
        // the same command.
        for (pair in changeEventHandlerPairList) {
            eHandler?.post {
                pair.scanChangedHandler?.invoke(device, name, uuid)
            }
        }
    }


    /**
     * dispatch state events
     */

    internal fun onCmdStatusResult(
        onCompletion: ((MeshCommand, Int) -> Unit)?,
        cmd: MeshCommand,
        status: MeshState
    ) {
        // The caller's completion runs synchronously on the current thread. Observer delivery is
        // posted and therefore runs later.
        onCompletion?.invoke(cmd, status.value)
        dispatchCmdStatusChangeHandler(cmd, mapOf("status" to status.value))
    }

    private fun onContentResult(
        onCompletion: ((MeshCommand, String) -> Unit)? = null,
        cmd: MeshCommand,
        content: String
    ) {
        // The content is sent unchanged. Callers pass "" when a check fails or an export produces
        // nothing.
        onCompletion?.invoke(cmd, content)
        dispatchCmdStatusChangeHandler(cmd, mapOf("content" to content))
    }


    /**
     * The completion receives the arguments in this order: lightness before temperature, present
     * before target. The observer map carries the same values by key, plus the current tracing
     * flag.
     */
    internal fun onCtlResult(
        onCompletion: ((MeshCommand, Int, String, Int, Int, Int, Int, Int) -> Unit)?,
        cmd: MeshCommand,
        success: Boolean,
        componentName: String,
        presentLightness: Int,
        presentTemperature: Int,
        targetLightness: Int,
        targetTemperature: Int,
        remainingTime: Int
    ) {
        // The completion gets the 0/1 form from boolToValue, while the observer map below keeps
        // success as a Boolean.
        onCompletion?.invoke(
            cmd,
            boolToValue(success),
            componentName,
            presentLightness,
            presentTemperature,
            targetLightness,
            targetTemperature,
            remainingTime
        )
        dispatchCmdStatusChangeHandler(
            cmd, mapOf(
                "success" to success,
                "componentName" to componentName,
                "targetLightness" to targetLightness,
                "presentLightness" to presentLightness,
                "targetTemperature" to targetTemperature,
                "presentTemperature" to presentTemperature,
                "remainingTime" to remainingTime,
                "isTracing" to isTracing
            )
        )
    }

    /**
     * The error path in setHSL passes the requested values here, while getHSL's error path passes
     * zeros.
     */
    internal fun onHslResult(
        onCompletion: ((MeshCommand, Int, String, Int, Int, Int) -> Unit)? = null,
        cmd: MeshCommand,
        success: Boolean,
        componentName: String,
        hue: Int,
        sat: Int,
        lightness: Int
    ) {
        onCompletion?.invoke(
            cmd, boolToValue(success), componentName, hue,
            sat,
            lightness
        )
        dispatchCmdStatusChangeHandler(
            cmd, mapOf(
                "success" to success,
                "componentName" to componentName,
                "hue" to hue,
                "sat" to sat,
                "lightness" to lightness,
                "isTracing" to isTracing
            )
        )
    }

    /**
     * The completion takes the target value before the present value. Both error paths in this
     * file pass zeros for all three numbers.
     */
    internal fun onLightnessResult(
        onCompletion: ((MeshCommand, Int, String, Int, Int, Int) -> Unit)?,
        cmd: MeshCommand,
        success: Boolean,
        componentName: String,
        targetLightness: Int,
        presentLightness: Int,
        remainingTime: Int
    ) {
        onCompletion?.invoke(
            cmd,
            boolToValue(success),
            componentName,
            targetLightness,
            presentLightness,
            remainingTime
        )
        dispatchCmdStatusChangeHandler(
            cmd, mapOf(
                "success" to success,
                "componentName" to componentName,
                "targetLightness" to targetLightness,
                "presentLightness" to presentLightness,
                "remainingTime" to remainingTime,
                "isTracing" to isTracing
            )
        )
    }

    /**
     * Used for network lists and group member lists. An empty list means either nothing was found
     * or a check failed, and the two cases cannot be told apart here.
     */
    private fun onListResult(
        onCompletion: ((MeshCommand, List<String>) -> Unit)?,
        cmd: MeshCommand,
        list: List<String>
    ) {
        onCompletion?.invoke(cmd, list)
        dispatchCmdStatusChangeHandler(cmd, mapOf("list" to list))

    }

    /**
     * Network commands reach three places: the caller, the network observers (under the command's
     * str), and the command observers.
     */
    private fun onNetworkChangeResult(
        onCompletion: ((MeshCommand, Int) -> Unit)?,
        cmd: MeshCommand,
        status: MeshState
    ) {
        onCompletion?.invoke(cmd, status.value)
        // This also updates the engine's state flow, so every network command result, including
        // errors, becomes the current MeshState.
        dispatchNetworkStatusChangeHandler(cmd.str, status)
        dispatchCmdStatusChangeHandler(cmd, mapOf("status" to status.value))
    }

    internal fun onOnOffResult(
        onCompletion: ((MeshCommand, Int, String, Int) -> Unit)?,
        cmd: MeshCommand,
        success: Boolean,
        componentName: String,
        status: Int
    ) {
        onCompletion?.invoke(
            cmd,
            boolToValue(success),
            componentName,
            status
        )
        dispatchCmdStatusChangeHandler(
            cmd, mapOf(
                "success" to success,
                "componentName" to componentName,
                "status" to status,
                "isTracing" to isTracing
            )
        )
    }

    /**
     * Provision results reach the caller, the provision observers and the command observers, all
     * with the same status value.
     */
    internal fun onProvisionResult(
        onCompletion: ((MeshCommand, Int) -> Unit)?,
        cmd: MeshCommand,
        status: MeshProvisionState
    ) {
        onCompletion?.invoke(cmd, status.value)
        dispatchProvisionStatusChangeHandler(status.value)
        dispatchCmdStatusChangeHandler(cmd, mapOf("status" to status.value))

    }

    /**
     * Every scan event goes to the caller, to the scan observers and to the command observers. The
     * command map carries only the name and UUID, not the device.
     */
    internal fun onScanResult(
        onCompletion: ((MeshCommand, BluetoothDevice?, String, UUID) -> Unit)? = null,
        cmd: MeshCommand,
        device: BluetoothDevice?,
        name: String,
        uuid: UUID
    ) {
        onCompletion?.invoke(cmd, device, name, uuid)
        dispatchScanStatusChangeHandler(device, name, uuid)

        dispatchCmdStatusChangeHandler(cmd, mapOf("name" to name, "uuid" to uuid))
    }


    /**
     * Determine whether the specified device is a proxy node
     */
    fun isProxyDevice(name: String): Boolean {
        // All three checks must pass before the !! below, since a missing name would otherwise
        // make getDeviceByName return null.
        if (Checker.isMeshAvailable() && Checker.isServiceAvailable() && Checker.isDeviceNameExist(name)) {
            val deviceInfo: NodeInfo = MeshDeviceManager.getDeviceByName(name)!!
            // True only when this node's mesh address equals the node the service is directly
            // connected to.
            return deviceInfo.meshAddress == MeshService.getInstance().directConnectedNodeAddress
        }
        return false
    }

    // Reads the network file, retrying up to three times before giving up
    private fun tryReadFileTimes(context: Context?, filePath: String): Any? {
        // The three attempts (index 0, 1 and 2) run back to back with no delay between them. Each
        // miss is logged with its index.
        for (i in 0 until 3) {
            val readResult = FileSystem.readAsObject(context, filePath)
            if (readResult != null) {
                return readResult
            }
            FileWrite.getInstance()
                .save(
                    "BLOCKED ISSUE!!!---- TRY READ NETWORK FILE GOT NULL !!!!! try time----> $i",
                    level = Level.ERROR
                )
        }
        // Null after three misses, which openNetwork reports as ENGINE_ERR_NETWORK_DB.
        return null
    }


    /**
     * No caller callback: failures and success reach observers only, with the state in the
     * returned pair.
     */
    override fun closeNetwork(): Pair<Int, String> {
        return Checker(MeshCommand.CLOSE_NETWORK).checkMeshAndServiceAttach().handlerError { cmd, p ->
            onNetworkChangeResult(null, cmd, p.first)
        }.run { cmd ->
            MeshService.getInstance().idle(true)
            onNetworkChangeResult(null, cmd, MeshState.ENGINE_SUCCESS)
            MeshState.ENGINE_SUCCESS to "successfully"
        }
    }

    /**
     * Auto-connect is started here, but the connection is checked at once. A connection that
     * completes later is not reported by this method.
     */
    override fun connectNetwork(onCompletion: ((MeshCommand, Int) -> Unit)?): Pair<Int, String> {
        return Checker(MeshCommand.CONNECT_NETWORK).checkMeshAndServiceAttach().handlerError { cmd, p ->
            onNetworkChangeResult(onCompletion, cmd, p.first)
        }.run { cmd ->
            MeshServiceHelper.autoConnect()
            // If already connected, the result is CONNECT_SUCCESS, which the state flow stores as
            // OnConnected. Otherwise it is CONNECTING. Either way the call returns ENGINE_SUCCESS.
            if (isNetworkConnected()) {
                onNetworkChangeResult(onCompletion, cmd, MeshState.CONNECT_SUCCESS)
            } else {
                onNetworkChangeResult(onCompletion, cmd, MeshState.CONNECTING)
            }
            MeshState.ENGINE_SUCCESS to "successfully"
        }
    }

    /**
     * Every new group is parented under the fixed top-level group, which must already exist.
     * Example: creating "Kitchen" needs that group; if it is missing, the call reports
     * ENGINE_ERR_NOT_FOUND and creates nothing.
     */
    override fun createGroup(
        groupName: String,
        onCompletion: ((MeshCommand, Int) -> Unit)?
    ): Pair<Int, String> {
        return Checker(MeshCommand.CREATE_GROUP).checkMeshAndServiceAttach()
            .checkValidDeviceOrGroupName(groupName).handlerError { cmd, p ->
                onCmdStatusResult(onCompletion, cmd, p.first)
            }.run { cmd ->
                var parentName = "SYLVANIA_ALL_DEVICE_GROUP"
                // Creating the top-level group itself gives an empty parent, which passes the
                // existence check below unconditionally.
                if (groupName == "SYLVANIA_ALL_DEVICE_GROUP") {
                    parentName = ""
                }

                if (parentName.isEmpty() || Checker.isGroupNameExist(parentName)) {
                    MeshGroupManager.createGroup(groupName, parentName)
                    onCmdStatusResult(onCompletion, cmd, MeshState.ENGINE_SUCCESS)
                    MeshState.ENGINE_SUCCESS to "successfully"
                } else {
                    FileWrite.getInstance()
                        .save(
                            "parent group $parentName not found",
                            level = Level.ERROR
                        )
                    onCmdStatusResult(onCompletion, cmd, MeshState.ENGINE_ERR_NOT_FOUND)
                    MeshState.ENGINE_ERR_NOT_FOUND to "parent group $parentName not found"
                }
            }
    }

    /**
     * No mesh or service check is made, since this creates the mesh. The new mesh is handed to the
     * service before success is reported.
     */
    override fun createNetwork(
        provisionName: String,
        networkName: String,
        onCompletion: ((MeshCommand, Int) -> Unit)?
    ): Pair<Int, String> {
        // unKnownExceptionState is given ENGINE_ERR_NETWORK_DB here, as in the other commands that
        // touch network storage.
        return Checker(MeshCommand.CREATE_NETWORK).checkValidNetworkName(networkName, provisionName)
            .handlerError { cmd, p -> onNetworkChangeResult(onCompletion, cmd, p.first) }
            .unKnownExceptionState(MeshState.ENGINE_ERR_NETWORK_DB).run { cmd ->
                FileWrite.getInstance()
                    .save(
                        "createNetwork provisionName ->${provisionName},mNetworkName ->${networkName}",
                        level = Level.INFO
                    )

                MeshServiceHelper.updateMesh(MeshCore.getInstance().createNewMesh(networkName, provisionName))
                onNetworkChangeResult(onCompletion, cmd, MeshState.ENGINE_SUCCESS)
                MeshState.ENGINE_SUCCESS to "successfully"
            }
    }

    /**
     * The completion always gets a string: the current mesh name, or "" when the mesh or service
     * check fails.
     */
    override fun currentNetwork(onCompletion: ((MeshCommand, String) -> Unit)): Pair<Int, String> {
        return Checker(MeshCommand.CURRENT_NETWORK).checkMeshAndServiceAttach()
            .handlerError { cmd, _ -> onContentResult(onCompletion, cmd, "") }.run { cmd ->
                val name = MeshCore.getInstance().currentMeshInfo.name
                onContentResult(onCompletion, cmd, name)
                MeshState.ENGINE_SUCCESS to "successfully"
            }
    }

    /**
     * Deleting by name goes through MeshGroupManager only after checkExistGroup has confirmed the
     * group exists.
     */
    override fun deleteGroup(
        groupName: String,
        onCompletion: ((MeshCommand, Int) -> Unit)?
    ): Pair<Int, String> {
        return Checker(MeshCommand.DELETE_GROUP).checkMeshAndServiceAttach()
            .checkExistGroup(groupName).handlerError { cmd, p ->
                onCmdStatusResult(onCompletion, cmd, p.first)
            }.run { cmd ->
                MeshGroupManager.deleteGroupByName(groupName)
                onCmdStatusResult(onCompletion, cmd, MeshState.ENGINE_SUCCESS)
                MeshState.ENGINE_SUCCESS to "successfully"
            }
    }

    /**
     * Only needs the network to exist in storage, not an attached mesh or service, so a stored but
     * unopened network can still be deleted.
     */
    override fun deleteNetwork(
        provisionName: String,
        networkName: String,
        onCompletion: ((MeshCommand, Int) -> Unit)?
    ): Pair<Int, String> {
        return Checker(MeshCommand.DELETE_NETWORK).checkExistNetwork(
            networkName,
            provisionName
        ).handlerError { cmd, p ->
            onNetworkChangeResult(
                onCompletion,
                cmd,
                p.first
            )
        }.unKnownExceptionState(MeshState.ENGINE_ERR_NETWORK_DB).run { cmd ->
            FileWrite.getInstance()
                .save(
                    "delete provisionName ->${provisionName},mNetworkName ->${networkName}",
                    level = Level.INFO
                )
            LogHelper.i(TAG, "delete $provisionName - $networkName")
            // The live mesh is torn down only when the deleted network is the one currently open.
            // The service is idled first, if it is running.
            if (Checker.isMeshAvailable() && MeshCore.getInstance().currentMeshInfo.name == networkName) {
                if (Checker.isServiceAvailable()) {
                    MeshService.getInstance().idle(true)
                }
                MeshCore.getInstance().removeMesh()
                LogHelper.i(TAG, "remove current mesh: $networkName")
            } else {

                val initData = MeshConfigFileDaoHelper.getMeshConfigFilePath(networkName)

                val networkFile =
                    File(MeshCore.getInstance().context!!.filesDir, initData)
                LogHelper.i(
                    TAG,
                    "remove mesh data: ${networkFile.absolutePath}, check exist: ${networkFile.exists()}"
                )

            }
            // The stored config record is removed in both branches, so a deleted network no longer
            // appears in getAllNetworks.
            MeshConfigFileDaoHelper.removeMeshConfigByName(networkName)
            LogHelper.i(
                TAG,
                "check meshConfigFile exist: ${
                    MeshConfigFileDaoHelper.existMeshConfig(
                        networkName
                    )
                }"
            )
            onNetworkChangeResult(onCompletion, cmd, MeshState.ENGINE_SUCCESS)
            MeshState.ENGINE_SUCCESS to "successfully"
        }
    }

    /**
     * Observers and pending posts are cleared first, so no callbacks run while the library is
     * being released. The database session and the logger go last.
     */
    override fun destroyController() {
        LogHelper.i(TAG, "destroyController")
        config = null
        changeEventHandlerPairList.clear()
        // Passing null removes every pending callback and message, including observer tasks
        // already posted but not yet run.
        eHandler?.removeCallbacksAndMessages(null)
        eHandler = null

        MeshDeviceManager.release()
        MeshGroupManager.release()
        MeshComponentManager.release()
        MeshConfigShareHelper.release()
        MeshKickOutHelper.release()
        MeshProvisionHelper.release()
        MeshDeviceSearchHelper.release()
        MeshDeviceHelper.release()
        MeshGroupMemberHelper.release()
        MeshGroupHelper.release()
        // The service and core are destroyed after the helpers and managers that use them, and
        // before the DAO session they read from.
        MeshServiceHelper.destroy()
        MeshCore.destroy()
        DaoSessionHelper.destroy()
        LogHelper.release()
    }

    /**
     * Reports ENGINE_SUCCESS right after idling the service, without waiting for a disconnect
     * event.
     */
    override fun disconnectNetwork(onCompletion: ((MeshCommand, Int) -> Unit)?): Pair<Int, String> {
        return Checker(MeshCommand.DISCONNECT_NETWORK).checkMeshAndServiceAttach()
            .handlerError { cmd, p -> onNetworkChangeResult(onCompletion, cmd, p.first) }
            .run { cmd ->
                MeshService.getInstance().idle(true)
                onNetworkChangeResult(onCompletion, cmd, MeshState.ENGINE_SUCCESS)
                MeshState.ENGINE_SUCCESS to "successfully"
            }
    }

    /**
     * Command results go out under the command's str, paired with one value of the result map
     * (see CmdStatusChangeTask).
     */
    fun dispatchCmdStatusChangeHandler(resultCommand: MeshCommand, result: Map<String, Any>) {
        // Posts one task per observer. Once destroyController has run, the list is empty and
        // eHandler is null, so nothing is posted.
        for (pair in changeEventHandlerPairList) {
            eHandler?.post(CmdStatusChangeTask(result, pair, resultCommand))
        }
    }

    /**
     * The completion receives the exported content, or "" when a check fails or the export returns
     * null.
     */
    override fun exportNetworkFile(onCompletion: ((MeshCommand, String) -> Unit)): Pair<Int, String> {
        return Checker(MeshCommand.EXPORT_NETWORK).checkMeshAndServiceAttach()
            .handlerError { cmd, _ -> onContentResult(onCompletion, cmd, "") }
            .unKnownExceptionState(MeshState.ENGINE_ERR_NETWORK_DB)
            .run { cmd ->
                val result = MeshConfigShareHelper.export()

                // A null export is reported as ENGINE_ERR_NETWORK_DB with "failed" as the message.
                if (result == null) {
                    onContentResult(onCompletion, cmd, "")
                    MeshState.ENGINE_ERR_NETWORK_DB to "failed"
                } else {
                    onContentResult(onCompletion, cmd, result)
                    MeshState.ENGINE_SUCCESS to "successfully"
                }
            }
    }

    override fun forceProvisionDevice(
        roomName: String,
        uuid: UUID,
        deviceName: String,
        onCompletion: ((MeshCommand, Int) -> Unit)?
    ): Pair<Int, String> {
        // This differs from provisionDevice: it checks the UUID instead of requiring that the room
        // group exists; a node already holding the UUID is kicked out and provisioning is retried.
        // ENGINE_SUCCESS only means provisioning started, and the outcome comes through the
        // callback.
        return Checker(MeshCommand.PROVISION_DEVICE).checkMeshAndServiceAttach()
            .checkExistUUID(uuid.toString())
            .checkValidDeviceOrGroupName(deviceName)
            .handlerError(ForceProvisionResultHandler(this, deviceName, uuid, roomName, onCompletion))
            .run(ForceProvisionStarter(this, deviceName, uuid, roomName, onCompletion))

    }


    /**
     * Returns an empty list, rather than an error, when the mesh or service is unavailable.
     */
    override fun getAllDevices(): List<String> {
        return if (!Checker.isMeshAndServiceAvailable()) {
            emptyList()
        } else MeshDeviceHelper.getAllDevice().map { it.name }
    }

    /**
     * The fixed top-level group is hidden from this list. Use getAllGroupsIncludeMaster to include
     * it.
     */
    override fun getAllGroups(): List<String> {
        if (!Checker.isMeshAndServiceAvailable()) return emptyList()
        return MeshGroupHelper.getAllGroup().map { it.name }
            .filter { s -> s != "SYLVANIA_ALL_DEVICE_GROUP" }
    }

    /**
     * Returns every group name, including the fixed top-level group, and runs no availability
     * check.
     */
    override fun getAllGroupsIncludeMaster(): List<String> {
        return MeshGroupHelper.getAllGroup().map { it.name }
    }

    /**
     * No mesh or service checks: the network names come from the stored config map keys, so this
     * works before any network is opened.
     */
    override fun getAllNetworks(onCompletion: ((MeshCommand, List<String>) -> Unit)): Pair<Int, String> {
        return Checker(MeshCommand.ALL_NETWORKS).handlerError { cmd, _ ->
            onListResult(
                onCompletion,
                cmd,
                emptyList()
            )
        }.run { cmd ->
            val list = MeshConfigFileDaoHelper.getAllMeshConfig().map { it.key }
            onListResult(onCompletion, cmd, list)
            MeshState.ENGINE_SUCCESS to "successfully"
        }
    }

    override fun getBrightness(
        componentName: String,
        onCompletion: ((MeshCommand, Int, String, Int, Int, Int) -> Unit)?
    ): Pair<Int, String> {
        // The reading reaches onCompletion through BrightnessResultHandler, and the observers also
        // through the status listener set up in init.
        return Checker(MeshCommand.BRIGHTNESS_GET).checkMeshAndServiceAttach()
            .checkServiceConnect().checkExistDeviceOrGroup(componentName)
            .handlerError { cmd, _ ->
                onLightnessResult(onCompletion, cmd, false, componentName, 0, 0, 0)
            }.run(BrightnessCommandStarter(this, componentName, onCompletion))
    }

    /**
     * An error reports success false with all five numbers set to zero. The reading itself is
     * handled by CtlCommandStarter.
     */
    override fun getCTL(
        componentName: String,
        onCompletion: ((MeshCommand, Int, String, Int, Int, Int, Int, Int) -> Unit)?
    ): Pair<Int, String> {
        return Checker(MeshCommand.CTL_GET).checkMeshAndServiceAttach()
            .checkServiceConnect().checkExistDeviceOrGroup(componentName)
            .handlerError { cmd, _ ->
                onCtlResult(onCompletion, cmd, false, componentName, 0, 0, 0, 0, 0)
            }.run(CtlCommandStarter(this, componentName, onCompletion))
    }

    /**
     * Returns an empty list when the mesh or service is unavailable. Otherwise the result keeps
     * only the listed types this component supports, in the fixed order below.
     */
    override fun getComponentType(componentName: String): List<Int> {
        if (!Checker.isMeshAndServiceAvailable()) return emptyList()

        // Local extension so the filter below can test each type constant against the component
        // named by the enclosing parameter.
        fun Int.valueCheck(): Boolean {
            return when (this) {
                DEVICE_TYPE_GENERIC_ON_OFF_CLIENT -> MeshComponentManager.supportSigModel(
                    componentName,
                    MeshSigModel.SIG_MD_G_ONOFF_C
                )

                DEVICE_TYPE_GENERIC_LEVEL_CLIENT -> MeshComponentManager.supportSigModel(
                    componentName,
                    MeshSigModel.SIG_MD_G_LEVEL_C
                )

                DEVICE_TYPE_GENERIC_ON_OFF_SERVER -> MeshComponentManager.supportSigModel(
                    componentName,
                    MeshSigModel.SIG_MD_G_ONOFF_S
                )

                DEVICE_TYPE_GENERIC_LEVEL_SERVER -> MeshComponentManager.supportSigModel(
                    componentName,
                    MeshSigModel.SIG_MD_G_LEVEL_S
                )

                DEVICE_TYPE_LIGHT_DIMMABLE -> MeshComponentManager.supportSigModel(
                    componentName,
                    MeshSigModel.SIG_MD_LIGHTNESS_S
                )

                // The outlet type is detected through the power level setup server model, not an
                // on/off model.
                DEVICE_TYPE_POWER_OUTLET -> MeshComponentManager.supportSigModel(
                    componentName,
                    MeshSigModel.SIG_MD_G_POWER_LEVEL_SETUP_S
                )

                DEVICE_TYPE_LIGHT_HSL -> MeshComponentManager.supportSigModel(
                    componentName,
                    MeshSigModel.SIG_MD_LIGHT_HSL_S
                )

                DEVICE_TYPE_LIGHT_CTL -> MeshComponentManager.supportSigModel(
                    componentName,
                    MeshSigModel.SIG_MD_LIGHT_CTL_S
                )

                DEVICE_TYPE_LIGHT_XYL -> MeshComponentManager.supportSigModel(
                    componentName,
                    MeshSigModel.SIG_MD_LIGHT_XYL_S
                )

                // The vendor type is tested through a separate vendor check rather than a SIG
                // model.
                DEVICE_TYPE_VENDOR_SPECIFIC -> MeshComponentManager.supportVendorSpec(componentName)

                else -> false
            }
        }

        // Example: a component that supports only the on/off server and lightness server models
        // yields DEVICE_TYPE_GENERIC_ON_OFF_SERVER, then DEVICE_TYPE_LIGHT_DIMMABLE.
        return listOf(
            DEVICE_TYPE_GENERIC_ON_OFF_CLIENT,
            DEVICE_TYPE_GENERIC_LEVEL_CLIENT,
            DEVICE_TYPE_GENERIC_ON_OFF_SERVER,
            DEVICE_TYPE_GENERIC_LEVEL_SERVER,
            DEVICE_TYPE_LIGHT_DIMMABLE,
            DEVICE_TYPE_POWER_OUTLET,
            DEVICE_TYPE_LIGHT_HSL,
            DEVICE_TYPE_LIGHT_CTL,
            DEVICE_TYPE_LIGHT_XYL,
            DEVICE_TYPE_VENDOR_SPECIFIC
        ).filter { it.valueCheck() }
    }

    /**
     * The completion is called exactly once, with the same list that is returned: empty when the
     * mesh is unavailable or the group is missing.
     */
    override fun getGroupComponent(
        groupName: String,
        onCompletion: ((MeshCommand, List<String>) -> Unit)?
    ): List<String> {

        val list = if (!Checker.isMeshAndServiceAvailable()) {
            emptyList()
        } else {
            // A missing group calls the completion with an empty list and returns from
            // getGroupComponent directly. The call at the end of the method is skipped, so the
            // completion is not called twice.
            val group = MeshGroupManager.getGroupByName(groupName) ?: return let run@{
                onListResult(onCompletion, MeshCommand.GET_GROUP_DEVICE, emptyList())
                return@run emptyList<String>()
            }
            MeshGroupHelper.getMemberList(group)
                .map { it.name }
        }

        onListResult(onCompletion, MeshCommand.GET_GROUP_DEVICE, list)
        return list
    }

    /**
     * Errors echo zeros for hue, saturation and lightness. The reading itself is handled by
     * HslCommandStarter.
     */
    override fun getHSL(
        componentName: String,
        onCompletion: ((MeshCommand, Int, String, Int, Int, Int) -> Unit)?
    ): Pair<Int, String> {
        return Checker(MeshCommand.HSL_GET).checkMeshAndServiceAttach()
            .checkServiceConnect().checkExistDeviceOrGroup(componentName)
            .handlerError { cmd, _ -> onHslResult(onCompletion, cmd, false, componentName, 0, 0, 0) }
            .run(HslCommandStarter(this, componentName, onCompletion))
    }

    /**
     * Returns the phase of the first event whose node name matches, or null if none arrives in
     * time. Example: timeoutSeconds 5 waits 5000 ms.
     */
    override suspend fun getNodePhase(nodeName: String, timeoutSeconds: Int): Int? {
        var nodePhase: Int? = null
        withTimeoutOrNull((timeoutSeconds * 1000).toLong()) {
            // Because nodePhaseCallBack is a single field, a later call takes over the events, and
            // this call then ends by timeout with null.
            nodePhase = suspendCancellableCoroutine<Int?> { continuation ->
                nodePhaseCallBack = { event ->
                    if (event.nodeName == nodeName && continuation.isActive) {
                        continuation.resume(event.nodePhase)
                    }
                }
                // The request is sent only after the callback is installed, so a fast reply cannot
                // arrive before anything is listening.
                sendPhaseGetToNode(nodeName)
            }
        }
        return nodePhase
    }

    /**
     * Has no checkServiceConnect step, unlike getBrightness, getCTL and getHSL.
     */
    override fun getOnOff(
        deviceName: String,
        onCompletion: ((MeshCommand, Int, String, Int) -> Unit)?
    ): Pair<Int, String> {
        return Checker(MeshCommand.ON_OFF_GET).checkMeshAndServiceAttach()
            .checkExistDeviceOrGroup(deviceName)
            .handlerError { cmd, _ -> onOnOffResult(onCompletion, cmd, false, deviceName, 0) }
            .run { cmd ->
                if (!MeshComponentManager.getOnOff(deviceName) { ok, _, on -> onOnOffResult(onCompletion, cmd, ok, deviceName, on) }) {
                    onOnOffResult(onCompletion, cmd, false, deviceName, 0)
                    MeshState.ENGINE_ERR_UNKNOWN to "unknown error"
                } else {
                    MeshState.ENGINE_SUCCESS to "successfully"
                }
            }
    }

    /**
     * No mesh or service checks: the current connection is idled if a service exists, and the JSON
     * content is then imported as a new mesh.
     */
    override fun importNetworkFile(
        content: String,
        onCompletion: ((MeshCommand, Int) -> Unit)?
    ): Pair<Int, String> {
        return Checker(MeshCommand.IMPORT_NETWORK)
            .handlerError { cmd, p ->
                LogUtil.e(p.toString())
                onCmdStatusResult(onCompletion, cmd, p.first)
            }
            .unKnownExceptionState(MeshState.ENGINE_ERR_NETWORK_DB)
            .run { cmd ->
                if (Checker.isServiceAvailable()) {
                    MeshService.getInstance().idle(true)
                    LogHelper.w(TAG, "disconnect current network")
                }

                // Gson maps the JSON into MeshStorage. Pretty printing only affects output and has
                // no effect on parsing.
                val meshStorage: MeshStorage = GsonBuilder().setPrettyPrinting().create().fromJson(
                    content, MeshStorage::class.java
                )

                // The ivIndex string is read as hexadecimal. Example: "2B" is 43, which is above
                // 42, so the network is flagged CRASHED. An empty ivIndex skips the check.
                if (meshStorage.ivIndex.isNotEmpty() && meshStorage.ivIndex.toInt(
                        16
                    ) > 42
                ) {
                    // crashed network
                    mCurrentNetworkHealthy = MeshEngine.NetworkInfoHealthy.CRASHED
                }



                // Success or failure comes only from import_'s Boolean. The CRASHED flag set above
                // does not change this result.
                if (MeshConfigShareHelper.import_(meshStorage, true)) {
                    onCmdStatusResult(onCompletion, cmd, MeshState.ENGINE_SUCCESS)

                    MeshState.ENGINE_SUCCESS to "successfully"
                } else {
                    onCmdStatusResult(onCompletion, cmd, MeshState.ENGINE_ERR_NETWORK_DB)
                    MeshState.ENGINE_ERR_NETWORK_DB to "failed"
                }
            }
    }

    override fun isNetworkConnected(): Boolean {
        return MeshServiceHelper.isConnected()
    }

    /**
     * Checks that the device and both groups exist. It returns ENGINE_SUCCESS at once, and the
     * real outcome reaches onCompletion later through addDevice's callbacks.
     */
    override fun moveComponentToGroup(
        componentName: String,
        from: String,
        to: String,
        onCompletion: ((MeshCommand, Int) -> Unit)?
    ): Pair<Int, String> {
        return Checker(MeshCommand.MOVE_GROUP).checkMeshAndServiceAttach()
            .checkExistDevice(componentName)
            .checkExistGroup(from).checkExistGroup(to).handlerError { cmd, p ->
                onCmdStatusResult(onCompletion, cmd, p.first)
            }.run { cmd ->
                MeshGroupHelper.addDevice(
                    to,
                    componentName,
                    onSuccess = {
                        onCmdStatusResult(onCompletion, cmd, MeshState.ENGINE_SUCCESS)
                    },
                    onFailed = {
                        onCmdStatusResult(onCompletion, cmd, MeshState.ENGINE_ERR_UNKNOWN)
                    }
                )

                MeshState.ENGINE_SUCCESS to "successfully"
            }
    }

    /**
     * Registrations are appended without checking for duplicates. The owner is used only as the
     * key that removeObserver matches on.
     */
    override fun observeEngineChanged(
        targetObject: LifecycleOwner,
        cmdStateChangedHandler: ((String, Pair<MeshCommand, Any>) -> Unit)?,
        networkChangedHandler: ((String, Int) -> Unit)?,
        provisionChangedHandler: ((String, Int) -> Unit)?,
        scanChangedHandler: ((BluetoothDevice?, String, UUID) -> Unit)?
    ) {
        changeEventHandlerPairList.add(
            EngineChangeHandlerPair(
                targetObject,
                cmdStateChangedHandler,
                networkChangedHandler,
                provisionChangedHandler,
                scanChangedHandler
            )
        )
    }

    /**
     * Requires only a stored network, not an attached mesh. The saved MeshInfo is read and handed
     * to the service.
     */
    override fun openNetwork(
        provisionName: String,
        networkName: String,
        onCompletion: ((MeshCommand, Int) -> Unit)?
    ): Pair<Int, String> {
        LogHelper.i(TAG, "networkName ->${networkName} provisionName ->${provisionName}")
        return Checker(MeshCommand.OPEN_NETWORK).checkExistNetwork(networkName, provisionName)
            .handlerError { cmd, p ->
                LogUtil.e(p.toString())
                onNetworkChangeResult(onCompletion, cmd, p.first)
            }.unKnownExceptionState(MeshState.ENGINE_ERR_NETWORK_DB).run { cmd ->
                FileWrite.getInstance()
                    .save(
                        "openNetwork provisionName ->${provisionName},mNetworkName ->${networkName}",
                        level = Level.INFO
                    )
                val meshInfoFiles = MeshConfigFileDaoHelper.getMeshConfigFilePath(networkName)

                // A read that still fails after three attempts leaves meshInfo null and is
                // reported as ENGINE_ERR_NETWORK_DB.
                val meshInfo =
                    tryReadFileTimes(MeshCore.getInstance().context, meshInfoFiles) as MeshInfo?
                if (meshInfo == null) {
                    LogHelper.i(TAG, "cannot read MeshInfo from $meshInfoFiles")
                    onNetworkChangeResult(onCompletion, cmd, MeshState.ENGINE_ERR_NETWORK_DB)
                    MeshState.ENGINE_ERR_NETWORK_DB to "read config file failed"
                } else {
                    LogHelper.i(TAG, "read MeshInfo from $meshInfoFiles")
                    MeshServiceHelper.updateMesh(meshInfo)
                    onNetworkChangeResult(onCompletion, cmd, MeshState.ENGINE_SUCCESS)
                    MeshState.ENGINE_SUCCESS to "successfully"
                }
            }
    }

    /**
     * Unlike forceProvisionDevice, this requires the room group to exist. Any failed check is
     * reported as ENGINE_PROVISION_STATUS_FAILED, whatever the check's own state.
     */
    override fun provisionDevice(
        roomName: String,
        uuid: UUID,
        deviceName: String,
        onCompletion: ((MeshCommand, Int) -> Unit)?
    ): Pair<Int, String> {
        return Checker(
            MeshCommand.PROVISION_DEVICE
        ).checkMeshAndServiceAttach().checkExistGroup(roomName).checkValidDeviceOrGroupName(
            deviceName
        )
            .handlerError { cmd, p ->
                onProvisionResult(
                    onCompletion,
                    cmd,
                    MeshProvisionState.ENGINE_PROVISION_STATUS_FAILED
                )
                LogHelper.e(TAG, p.toString())
            }.run(ProvisionDeviceAction(this, deviceName, uuid, roomName, onCompletion))
    }

    /**
     * Removes only the first registration for this owner. An owner registered twice keeps its
     * second entry.
     */
    override fun removeObserver(targetObject: LifecycleOwner) {
        val targetPair = changeEventHandlerPairList.find { it.targetObject == targetObject }
        if (targetPair != null) changeEventHandlerPairList.remove(targetPair)
    }

    /**
     * The old name may belong to a device or a group. Devices are looked up first, and the new
     * name is saved to the mesh before success is reported.
     */
    override fun renameCom(
        oldName: String,
        newName: String,
        onCompletion: ((MeshCommand, Int) -> Unit)?
    ): Pair<Int, String> {
        return Checker(MeshCommand.RENAME_COM).checkMeshAndServiceAttach()
            .checkExistDeviceOrGroup(oldName).checkValidDeviceOrGroupName(newName)
            .handlerError { cmd, p ->
                onCmdStatusResult(
                    onCompletion,
                    cmd,
                    p.first
                )
            }.run { cmd ->


                if (MeshDeviceManager.existDeviceByName(oldName)) {
                    FileWrite.getInstance()
                        .save("rename Device $oldName to $newName", level = Level.INFO)
                    // Safe after checkExistDeviceOrGroup together with the existDeviceByName test
                    // just above.
                    val device = MeshDeviceManager.getDeviceByName(oldName)!!
                    device.name = newName
                    MeshCore.getInstance().saveMesh()

                    onCmdStatusResult(
                        onCompletion,
                        cmd,
                        MeshState.ENGINE_SUCCESS
                    )
                    MeshState.ENGINE_SUCCESS to " device successfully"

                } else {
                    FileWrite.getInstance()
                        .save("rename Group $oldName to $newName", level = Level.INFO)

                    // This branch is reached only for names that are not devices, and
                    // checkExistDeviceOrGroup has already confirmed such a name is a group.
                    val group = MeshGroupManager.getGroupByName(oldName)!!

                    group.name = newName
                    MeshCore.getInstance().saveMesh()
                    onCmdStatusResult(
                        onCompletion,
                        cmd,
                        MeshState.ENGINE_SUCCESS
                    )
                    MeshState.ENGINE_SUCCESS to "Group successfully"
                }
            }
    }

    /**
     * Returns ENGINE_SUCCESS once the reset is sent. The callbacks later report ENGINE_SUCCESS, or
     * ENGINE_ERR_NETWORK_DB on failure.
     */
    override fun resetDevice(
        deviceName: String,
        onCompletion: ((MeshCommand, Int) -> Unit)?
    ): Pair<Int, String> {
        return Checker(MeshCommand.RESET_DEVICE).checkMeshAndServiceAttach()
            .checkExistDevice(deviceName).handlerError { cmd, p ->
                onCmdStatusResult(
                    onCompletion,
                    cmd,
                    p.first
                )
            }.run { cmd ->
                MeshDeviceHelper.resetDevice(
                    deviceName,
                    failedCallback = {
                        FileWrite.getInstance()
                            .save("reset $deviceName failed")
                        onCmdStatusResult(onCompletion, cmd, MeshState.ENGINE_ERR_NETWORK_DB)

                    },
                    successCallback = {
                        FileWrite.getInstance()
                            .save("reset $deviceName success")
                        onCmdStatusResult(onCompletion, cmd, MeshState.ENGINE_SUCCESS)
                    }
                )
                MeshState.ENGINE_SUCCESS to "successfully"
            }
    }

    /**
     * The reply comes back as a phase event through onNodePhaseStatusChanged in init and then
     * nodePhaseCallBack.
     */
    override fun sendPhaseGetToNode(nodeName: String) {
        MeshComponentManager.sendGetNodePhaseCommand(nodeName)
    }

    /**
     * Checks the service connection, the component, the tracing filter and the lightness range
     * before SetBrightnessAction runs. Failures report zeros.
     */
    override fun setBrightness(
        componentName: String,
        lightness: Int,
        onCompletion: ((MeshCommand, Int, String, Int, Int, Int) -> Unit)?
    ): Pair<Int, String> {
        return Checker(MeshCommand.BRIGHTNESS).checkMeshAndServiceAttach()
            .checkServiceConnect().checkExistDeviceOrGroup(componentName).checkFilter(isTracing)
            .checkLightnessValue(lightness).handlerError { cmd, _ ->
                onLightnessResult(onCompletion, cmd, false, componentName, 0, 0, 0)
            }.run(SetBrightnessAction(this, componentName, lightness, onCompletion))
    }

    /**
     * checkCTLValue takes the temperature before the lightness, the reverse of this method's
     * parameter order.
     */
    override fun setCTL(
        componentName: String,
        lightness: Int,
        temp: Int,
        onCompletion: ((MeshCommand, Int, String, Int, Int, Int, Int, Int) -> Unit)?
    ): Pair<Int, String> {
        return Checker(MeshCommand.CTL).checkMeshAndServiceAttach()
            .checkServiceConnect().checkExistDeviceOrGroup(componentName).checkFilter(isTracing)
            .checkCTLValue(temp, lightness).handlerError { cmd, _ ->
                onCtlResult(onCompletion, cmd, false, componentName, 0, 0, 0, 0, 0)
            }.run(SetCtlAction(this, componentName, lightness, temp, onCompletion))
    }

    /**
     * On a failed check, the requested color, saturation and lightness are echoed back, not zeros.
     */
    override fun setHSL(
        componentName: String,
        color: Int,
        sat: Int,
        lightness: Int,
        onCompletion: ((MeshCommand, Int, String, Int, Int, Int) -> Unit)?
    ): Pair<Int, String> {
        return Checker(MeshCommand.HSL).checkMeshAndServiceAttach()
            .checkServiceConnect().checkExistDeviceOrGroup(componentName).checkFilter(isTracing)
            .checkHSLValue(color, sat, lightness).handlerError { cmd, _ ->
                onHslResult(
                    onCompletion,
                    cmd,
                    false,
                    componentName,
                    color,
                    sat,
                    lightness
                )
            }.run(SetHslAction(this, componentName, color, sat, lightness, onCompletion))
    }

    /**
     * Like the other set commands, this passes the current tracing flag to checkFilter before
     * sending.
     */
    override fun setOnOff(
        deviceName: String,
        state: Boolean,
        onCompletion: ((MeshCommand, Int, String, Int) -> Unit)?
    ): Pair<Int, String> {
        return Checker(MeshCommand.ON_OFF).checkMeshAndServiceAttach()
            .checkServiceConnect().checkExistDeviceOrGroup(deviceName).checkFilter(isTracing)
            .handlerError { cmd, _ -> onOnOffResult(onCompletion, cmd, false, deviceName, 0) }
            .run(SetOnOffAction(this, deviceName, state, onCompletion))

    }

    /**
     * Start scanning for mesh devices
     * @param onCompletion receives every scanned device and the connect result
     */
    override fun startScanMeshDevice(
        onCompletion: ((MeshCommand, BluetoothDevice?, String, UUID) -> Unit)?
    ): Pair<Int, String> {
        // No mesh or service check is made, and errors only go to ScanErrorLogger, so the caller
        // gets no error callback here.
        return Checker(MeshCommand.START_SCAN)
            .handlerError(ScanErrorLogger).run { command ->
                val useGPS = config?.useGpsEnable ?: false
                FileWrite.getInstance().save("startScanMeshDevice", level = Level.INFO)
                // The first callback fires once per found device, with an empty name. The second
                // fires with the final result: a null device, and "succeeded" or "failed" carried
                // in the name.
                MeshDeviceSearchHelper.start(
                    useGPS, {
                        onScanResult(onCompletion, command, it, "", UUID(0L, 0L))
                    }, {
                        if (it) {
                            onScanResult(
                                onCompletion, command, null, "succeeded", UUID(0L, 0L)
                            )

                        } else {
                            onScanResult(
                                onCompletion, command, null, "failed", UUID(0L, 0L)
                            )

                        }
                    })
                MeshState.ENGINE_SUCCESS to "successfully"
            }
    }

    /**
     * Affects later set commands through checkFilter and the "isTracing" entries in result maps.
     * Observers are notified at once.
     */
    override fun startTracking(): Pair<Int, String> {
        isTracing = true
        dispatchCmdStatusChangeHandler(MeshCommand.START_TRACKING, mapOf("isTracing" to isTracing))
        return MeshState.ENGINE_SUCCESS.value to "startTracking successfully"
    }

    /**
     * Stop mesh scanning
     */
    override fun stopScanMeshDevice(needToAutoConnect: Boolean?): Pair<Int, String> {
        // Reports to observers only. needToAutoConnect is passed through unchanged, including
        // null.
        return Checker(MeshCommand.STOP_SCAN)
            .handlerError { cmd, p ->
                onCmdStatusResult(
                    null,
                    cmd,
                    p.first
                )
            }.run { cmd ->
                FileWrite.getInstance().save("stop scan", level = Level.INFO)
                MeshDeviceSearchHelper.stop(needToAutoConnect)
                onCmdStatusResult(null, cmd, MeshState.ENGINE_SUCCESS)
                MeshState.ENGINE_SUCCESS to "successfully"
            }
    }

    /**
     * The mirror of startTracking: it clears the flag and notifies observers at once.
     */
    override fun stopTracking(): Pair<Int, String> {
        isTracing = false
        dispatchCmdStatusChangeHandler(MeshCommand.STOP_TRACKING, mapOf("isTracing" to isTracing))
        return MeshState.ENGINE_SUCCESS.value to "stopTracking successfully"
    }

    companion object {
        /**
         * Holds the single engine. Calling init again replaces it without calling
         * destroyController on the previous one.
         */
        private var meshEngineImpl: TLMeshEngine? = null

        val TAG = TLMeshEngine::class.java.simpleName

        fun init(context: Context, meshEngineConfig: MeshEngineConfig) {
            meshEngineImpl = TLMeshEngine(context, meshEngineConfig)
        }

        /**
         * Throws until init has run, so callers must initialize the engine first.
         */
        fun getInstance(): TLMeshEngine {
            return meshEngineImpl ?: throw RuntimeException("You must initialize the MeshEngine before you can use it")
        }
    }

}
