package com.renbevia.smartplus.meshmanagement

import android.app.ActivityManager
import android.bluetooth.BluetoothDevice
import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.cypress.le.mesh.meshframework.MeshService
import com.evbenia.meshenginelib.telinkbase.model.NodePhaseStatusChangedEvent
import com.renbevia.smartplus.SmartPlusApplication
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Base engine: every operation is a no-op. Actions return Pair(-1, "") and never invoke their
 * callback, and queries return empty or null. A subclass must override a method for it to do
 * anything.
 */
open class MeshEngine {
    /**
     * SupervisorJob keeps a failing child from cancelling the polling loop or any other coroutine
     * launched here. Dispatchers.Main puts all of them on the main thread.
     */
    var job = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    var mProvisionName: String = "Provisioner_"
    var mNetworkName: String = "Network_"

    /**
     * Defaults to true and is open, so a subclass may compute it instead of storing it.
     */
    open var isReadyForCloud = true

    var hasReconnectThresholdDialogShownBefore = false

    var hasNetworkCrashedDialogShownBefore = false


    enum class NetworkInfoHealthy {
        NORMAL,
        NODE_PHASE_ISSUE,
        CRASHED
    }

    /**
     * Writes go to this plain field. Only the init loop copies it into the flow, so subclasses
     * should write here or call setNetworkHealthy rather than touching the flow.
     */
    internal var mCurrentNetworkHealthy: NetworkInfoHealthy = NetworkInfoHealthy.NORMAL
    private val _currentNetworkHealthyFlow: MutableStateFlow<NetworkInfoHealthy> = MutableStateFlow(
        NetworkInfoHealthy.NORMAL)
    /**
     * Hands out a read-only view, so only this class can change the flow's value.
     */
    open fun observeNetworkHealthy(): StateFlow<NetworkInfoHealthy> {
        return mCurrentNetworkHealthyFlow
    }
    protected val mCurrentNetworkHealthyFlow: StateFlow<NetworkInfoHealthy>
        get() = _currentNetworkHealthyFlow
    /**
     * Only stores the field and emits nothing. Collectors of observeNetworkHealthy see the new
     * value on the next loop pass, up to 3000 ms later. Setting a value and then back within one
     * interval is never seen by collectors.
     */
    open fun setNetworkHealthy(healthy: NetworkInfoHealthy) {
        mCurrentNetworkHealthy = healthy
    }

    /**
     * Reads the field directly, so it can be newer than the value in observeNetworkHealthy for up
     * to 3 seconds.
     */
    open fun getNetworkHealthy(): NetworkInfoHealthy {
        return mCurrentNetworkHealthy
    }
    private val _reconnectReachThresHoldFlow: MutableStateFlow<Boolean> = MutableStateFlow(false)
    open fun observeReconnectThreshold(): StateFlow<Boolean> {
        return mReconnectReachThresHoldFlow
    }
    protected val mReconnectReachThresHoldFlow: StateFlow<Boolean>
        get() = _reconnectReachThresHoldFlow
    /**
     * Read by the init loop on each pass. Writing it directly from a subclass has the same delayed
     * effect as setReconnectThreshold.
     */
    internal var mReconnectReachThresHold = false
    /**
     * Same rule as setNetworkHealthy: the flow picks this up on the next 3-second pass, not
     * immediately.
     */
    open fun setReconnectThreshold(isReach: Boolean) {
        mReconnectReachThresHold = isReach
    }

    /**
     * Reads the field directly, so it can run ahead of observeReconnectThreshold by up to one
     * polling interval.
     */
    open fun isReconnectThreshold(): Boolean {
        return mReconnectReachThresHold
    }

    /**
     * The job property must stay declared above this block, because property initializers and init
     * blocks run in source order and job.launch is called while the constructor is still running.
     * Every instance starts its own loop at construction, including each subclass instance.
     */
    init {
        // Publish the current health and reconnect state every 3 seconds
        job.launch {
            // Runs until the job scope is cancelled. Because it runs on Dispatchers.Main, each
            // pass reads the fields on the main thread.
            while (true) {
                // StateFlow drops a value equal to the current one, so collectors are only
                // notified when the field actually changed since the last pass, not every 3
                // seconds.
                _currentNetworkHealthyFlow.value = mCurrentNetworkHealthy
                _reconnectReachThresHoldFlow.value = mReconnectReachThresHold

                // delay suspends instead of blocking, so the main thread stays free between
                // passes.
                delay(3000)
            }
        }
    }

    /**
     * Starts at CONNECTING. Unlike the health flags, subclasses write this flow directly, so
     * changes reach collectors at once and not through the polling loop.
     */
    protected val _meshStateFlow: MutableStateFlow<MeshState> =
        MutableStateFlow(MeshState.CONNECTING)
    val mMeshStateFlow: StateFlow<MeshState>
        get() = _meshStateFlow

    /**
     * Return true if mesh service is running, otherwise return false.
     */
    @Suppress("DEPRECATION")
    open fun isMeshServiceRunning(): Boolean {
        // getRunningServices is deprecated. On newer Android versions it lists only the calling
        // app's own services, which is enough here because the match is against MeshService in
        // this app.
        val manager =
            SmartPlusApplication.appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Integer.MAX_VALUE asks for every running service, so a long list cannot cut off the
        // match.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            // Compares fully qualified class names. A service of another class is never counted,
            // even with the same simple name.
            if (MeshService::class.java.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * The base engine always reports not connected.
     */
    open fun isNetworkConnected(): Boolean {
        return false
    }

    /**
     * This function can be used to get all the network available in phone.
     * @param onCompletion callback listener to get the result of action
     * @return Pair, first value is mesh action result, the second one is hash code
     */
    @Suppress("UNUSED_PARAMETER")
    open fun getAllNetworks(onCompletion: (cmd: MeshCommand, data: List<String>) -> Unit): Pair<Int, String> {
        // -1 with an empty hash code is the base result for every action method. Because
        // onCompletion is never called here, a caller waiting on the callback instead of checking
        // the returned Pair would wait forever.
        return Pair(-1, "")
    }

    /**
     * Connect to mesh network
     * @param onCompletion callback listener to get the result of action
     * @return Pair, first value is mesh action result, the second one is hash code
     */
    @Suppress("UNUSED_PARAMETER")
    open fun connectNetwork(onCompletion: ((cmd: MeshCommand, error: Int) -> Unit)? = null): Pair<Int, String> {
        return Pair(-1, "")
    }

    /** Called with the node phase reports; getNodePhase sets it. */
    open var nodePhaseCallBack: ((NodePhaseStatusChangedEvent) -> Unit)? = null

    /**
     * Close the current mesh network: idle the service
     * @return Pair, first value is mesh action result, the second one is hash code
     */
    open fun closeNetwork(): Pair<Int, String> {
        return Pair(-1, "")
    }

    /**
     * Disconnect to mesh network
     * @param onCompletion callback listener to get the result of action
     * @return Pair, first value is mesh action result, the second one is hash code
     */
    @Suppress("UNUSED_PARAMETER")
    open fun disconnectNetwork(onCompletion: ((cmd: MeshCommand, error: Int) -> Unit)? = null): Pair<Int, String> {
        return Pair(-1, "")
    }

    /**
     * Create mesh network with network name
     * @param provisionName provision name
     * @param networkName network name to create
     * @param onCompletion callback listener to get the result of action
     * @return Pair, first value is mesh action result, the second one is hash code
     */
    @Suppress("UNUSED_PARAMETER")
    open fun createNetwork(provisionName: String, networkName: String, onCompletion: ((cmd: MeshCommand, error: Int) -> Unit)? = null): Pair<Int, String> {
        return Pair(-1, "")
    }

    /**
     * Open mesh network with given network name
     * @param provisionName provision name
     * @param networkName network name to open
     * @param onCompletion callback listener to get the result of action
     * @return Pair, first value is mesh action result, the second one is hash code
     */
    @Suppress("UNUSED_PARAMETER")
    open fun openNetwork(provisionName: String, networkName: String, onCompletion: ((cmd: MeshCommand, error: Int) -> Unit)? = null): Pair<Int, String> {
        return Pair(-1, "")
    }

    /**
     * Delete mesh network with given network name
     * @param provisionName provision name
     * @param networkName network name to delete
     * @param onCompletion callback listener to get the result of action
     * @return Pair, first value is mesh action result, the second one is hash code
     */
    @Suppress("UNUSED_PARAMETER")
    open fun deleteNetwork(provisionName: String, networkName: String, onCompletion: ((cmd: MeshCommand, error: Int) -> Unit)? = null): Pair<Int, String> {
        return Pair(-1, "")
    }

    /**
     * Export current network to file.
     * @param onCompletion callback listener to get the result of action
     * @return Pair, first value is mesh action result, the second one is hash code
     */
    @Suppress("UNUSED_PARAMETER")
    open fun exportNetworkFile(onCompletion: ((cmd: MeshCommand, data: String) -> Unit)): Pair<Int, String> {
        return Pair(-1, "")
    }

    /**
     * Import network file.
     * @param content network info
     * @param onCompletion callback listener to get the result of action
     * @return Pair, first value is mesh action result, the second one is hash code
     */
    @Suppress("UNUSED_PARAMETER")
    open fun importNetworkFile(content: String, onCompletion: ((cmd: MeshCommand, error: Int) -> Unit)? = null): Pair<Int, String> {
        return Pair(-1, "")
    }

    /**
     * Current network name
     * @param onCompletion callback listener to get the result of action
     * @return Pair, first value is mesh action result, the second one is hash code
     */
    @Suppress("UNUSED_PARAMETER")
    open fun currentNetwork(onCompletion: ((cmd: MeshCommand, error: String) -> Unit)): Pair<Int, String> {
        return Pair(-1, "")
    }

    /**
     * Remove mesh object listener
     * @param targetObject object which is registered before.
     */
    @Suppress("UNUSED_PARAMETER")
    open fun removeObserver(targetObject: LifecycleOwner) {
    }

    /**
     * Listen on mesh state change
     * @param targetObject object to listen on
     * @param cmdStateChangedHandler command state handler
     * @param networkChangedHandler network state handler
     * @param provisionChangedHandler provisioning state handler
     * @param scanChangedHandler scan result handler
     */
    @Suppress("UNUSED_PARAMETER")
    open fun observeEngineChanged(targetObject: LifecycleOwner,
                                    cmdStateChangedHandler: ((key: String, state: Pair<MeshCommand, Any>) -> Unit)? = null,
                                    networkChangedHandler: ((key: String, state: Int) -> Unit)? = null,
                                    provisionChangedHandler: ((key: String, state: Int) -> Unit)? = null,
                                    scanChangedHandler: ((device: BluetoothDevice?, name: String, uuid: UUID) -> Unit)? = null) {
    }

    /**
     * Start scan to discover unprovisioned mesh node
     * @param onCompletion listener of scan result
     * @return Pair, first value is mesh action result, the second one is hash code
     */
    @Suppress("UNUSED_PARAMETER")
    open fun startScanMeshDevice(onCompletion: ((cmd: MeshCommand, device: BluetoothDevice?, name: String, uuid: UUID) -> Unit)? = null): Pair<Int, String> {
        return Pair(-1, "")
    }

    /**
     * Stop scan for unprovisioned devices
     * @param needToAutoConnect control to reconnect to network
     * @return Pair, first value is mesh action result, the second one is hash code
     */
    @Suppress("UNUSED_PARAMETER")
    open fun stopScanMeshDevice(needToAutoConnect: Boolean? = true): Pair<Int, String> {
        // needToAutoConnect defaults to true and is nullable. The base class ignores it.
        return Pair(-1, "")
    }

    /**
     * Provider a mesh node.
     * @param roomName room name of node
     * @param uuid uuid of the provisioning node
     * @param deviceName name of the provisioning node
     * @param onCompletion callback for listening result of provisioning action
     * @return Pair, first value is mesh action result, the second one is hash code
     */
    @Suppress("UNUSED_PARAMETER")
    open fun provisionDevice(roomName: String, uuid: UUID, deviceName: String, onCompletion: ((cmd: MeshCommand, error: Int) -> Unit)? = null): Pair<Int, String> {
        return Pair(-1, "")
    }

    /**
     * Provider a mesh node forcedly.
     * @param roomName room name of node
     * @param uuid uuid of the provisioning node
     * @param deviceName name of the provisioning node
     * @param onCompletion callback for listening result of provisioning action
     * @return Pair, first value is mesh action result, the second one is hash code
     */
    @Suppress("UNUSED_PARAMETER")
    open fun forceProvisionDevice(roomName: String, uuid: UUID, deviceName: String, onCompletion: ((cmd: MeshCommand, error: Int) -> Unit)? = null): Pair<Int, String> {
        return Pair(-1, "")
    }

    /**
     * Reset or delete a mesh node
     * @param deviceName name of node to reset
     * @param onCompletion callback for listening result of reset action
     * @return Pair, first value is mesh action result, the second one is hash code
     */
    @Suppress("UNUSED_PARAMETER")
    open fun resetDevice(deviceName: String, onCompletion: ((cmd: MeshCommand, error: Int) -> Unit)? = null): Pair<Int, String> {
        return Pair(-1, "")
    }

    /**
     * Create a group with specified name
     * @param groupName name of group to create
     * @param onCompletion callback for listening result of creating action
     * @return Pair, first value is mesh action result, the second one is hash code
     */
    @Suppress("UNUSED_PARAMETER")
    open fun createGroup(groupName: String, onCompletion: ((cmd: MeshCommand, error: Int) -> Unit)? = null): Pair<Int, String> {
        return Pair(-1, "")
    }

    /**
     * Delete a group
     * @param groupName name of group to delete
     * @param onCompletion callback for listening result of deleting action
     * @return Pair, first value is mesh action result, the second one is hash code
     */
    @Suppress("UNUSED_PARAMETER")
    open fun deleteGroup(groupName: String, onCompletion: ((cmd: MeshCommand, error: Int) -> Unit)? = null): Pair<Int, String> {
        return Pair(-1, "")
    }

    /**
     * An empty list here means the base engine has no network data. It does not mean the network
     * has no devices.
     */
    open fun getAllDevices(): List<String> {
        return emptyList()
    }

    open fun getAllGroups(): List<String> {
        return emptyList()
    }

    open fun getAllGroupsIncludeMaster(): List<String> {
        return emptyList()
    }

    // Callers read the three lists as properties too; the JVM names keep them apart from the functions.
    val allDevices: List<String> @JvmName("allDevicesList") get() = getAllDevices()
    val allGroups: List<String> @JvmName("allGroupsList") get() = getAllGroups()
    val allGroupsIncludeMaster: List<String> @JvmName("allGroupsIncludeMasterList") get() = getAllGroupsIncludeMaster()

    /**
     * Get node belongs to a group
     * @param groupName name of group to manipulate
     * @param onCompletion callback for listening result of the action
     * @return List of node names in the group
     */
    open fun getGroupComponent(groupName: String, onCompletion: ((cmd: MeshCommand, groups: List<String>) -> Unit)? = null): List<String> {
        // Always empty here, and onCompletion is not invoked.
        return emptyList()
    }

    /**
     * Get node type
     * @param componentName name of component to get type
     * @return List of int
     */
    open fun getComponentType(componentName: String): List<Int> {
        // Returns a new empty list on every call.
        return ArrayList()
    }

    /**
     * Rename a mesh node
     * @param oldName old name of component to rename
     * @param newName new name of component after renamed
     * @param onCompletion callback for listening result of renaming action
     * @return Pair, first value is mesh action result, the second one is hash code
     */
    @Suppress("UNUSED_PARAMETER")
    open fun renameCom(oldName: String, newName: String, onCompletion: ((cmd: MeshCommand, error: Int) -> Unit)? = null): Pair<Int, String> {
        return Pair(-1, "")
    }

    /**
     * Start tracking mesh network
     * @return Pair, first value is mesh action result, the second one is hash code
     */
    open fun startTracking(): Pair<Int, String> {
        return Pair(-1, "")
    }

    /**
     * Stop tracking mesh network
     * @return Pair, first value is mesh action result, the second one is hash code
     */
    open fun stopTracking(): Pair<Int, String> {
        return Pair(-1, "")
    }


    /**
     * Get on/off status of a node
     * @param deviceName name of node to get
     * @param onCompletion callback to listen on data response
     * @return Pair, first value is mesh action result, the second one is hash code
     */
    @Suppress("UNUSED_PARAMETER")
    open fun getOnOff(deviceName: String, onCompletion: ((cmd: MeshCommand, error: Int, name: String, on: Int) -> Unit)? = null): Pair<Int, String> {
        return Pair(-1, "")
    }

    /**
     * Get brightness of current node
     * @param componentName name of node to get
     * @param onCompletion listener of getting brightness action
     * @return Pair, first value is mesh action result, the second one is hash code
     */
    @Suppress("UNUSED_PARAMETER")
    open fun getBrightness(componentName: String, onCompletion: ((cmd: MeshCommand, result: Int, name: String, targetLightness: Int, presentLightness: Int, remainingTime: Int) -> Unit)? = null): Pair<Int, String> {
        return Pair(-1, "")
    }

    /**
     * Get CTL of current node
     * @param componentName name of node to get
     * @param onCompletion listener of getting CTL action
     * @return Pair, first value is mesh action result, the second one is hash code
     */
    @Suppress("UNUSED_PARAMETER")
    open fun getCTL(componentName: String, onCompletion: ((cmd: MeshCommand, result: Int, name: String, presentLightness: Int, presentTemperature: Int, targetLightness: Int, targetTemperature: Int, remainingTime: Int) -> Unit)? = null): Pair<Int, String> {
        return Pair(-1, "")
    }

    /**
     * Get HSL of current node
     * @param componentName name of node to get
     * @param onCompletion listener of getting HSL action
     * @return Pair, first value is mesh action result, the second one is hash code
     */
    @Suppress("UNUSED_PARAMETER")
    open fun getHSL(componentName: String, onCompletion: ((cmd: MeshCommand, result: Int, name: String, hslHue: Int, hslSaturation: Int, hslLightness: Int) -> Unit)? = null): Pair<Int, String> {
        return Pair(-1, "")
    }

    /**
     * Set on-off to a mesh node
     * @param deviceName name of device to set
     * @param state new state to set
     * @param onCompletion callback result of action
     * @return Pair, first value is mesh action result, the second one is hash code
     */
    @Suppress("UNUSED_PARAMETER")
    open fun setOnOff(deviceName: String, state: Boolean, onCompletion: ((cmd: MeshCommand, error: Int, name: String, on: Int) -> Unit)? = null): Pair<Int, String> {
        return Pair(-1, "")
    }

    /**
     * Set brightness to a mesh node
     * @param componentName name of device to set
     * @param level brightness level of device to set
     * @param onCompletion callback result of action
     * @return Pair, first value is mesh action result, the second one is hash code
     */
    @Suppress("UNUSED_PARAMETER")
    open fun setBrightness(componentName: String, level: Int, onCompletion: ((cmd: MeshCommand, result: Int, name: String, targetLightness: Int, presentLightness: Int, remainingTime: Int) -> Unit)? = null): Pair<Int, String> {
        return Pair(-1, "")
    }

    /**
     * Set CTL to a mesh node
     * @param componentName name of device to set
     * @param lightness lightness level of device to set
     * @param temp temperature of device to set
     * @param onCompletion callback result of action
     * @return Pair, first value is mesh action result, the second one is hash code
     */
    @Suppress("UNUSED_PARAMETER")
    open fun setCTL(componentName: String, lightness: Int, temp: Int, onCompletion: ((cmd: MeshCommand, result: Int, name: String, presentLightness: Int, presentTemperature: Int, targetLightness: Int, targetTemperature: Int, remainingTime: Int) -> Unit)? = null): Pair<Int, String> {
        return Pair(-1, "")
    }

    /**
     * Set HSL to a mesh node
     * @param componentName name of device to set
     * @param color color level of device to set
     * @param sat saturation level of device to set
     * @param lightness lightness level of device to set
     * @param onCompletion callback result of action
     * @return Pair, first value is mesh action result, the second one is hash code
     */
    @Suppress("UNUSED_PARAMETER")
    open fun setHSL(componentName: String, color: Int, sat: Int, lightness: Int, onCompletion: ((cmd: MeshCommand, result: Int, name: String, hslHue: Int, hslSaturation: Int, hslLightness: Int) -> Unit)? = null): Pair<Int, String> {
        return Pair(-1, "")
    }

    /**
     * Always null in the base class, whatever timeoutSeconds is. A caller must treat null as no
     * phase available.
     */
    open suspend fun getNodePhase(nodeName: String, timeoutSeconds:Int = 1): Int? {
        return null
    }

    /**
     * Does nothing in the base class, so no response arrives for getNodePhase to pick up.
     */
    open fun sendPhaseGetToNode(nodeName: String) {
    }

    /**
     * Move a component into target group
     * @param componentName name of node movement
     * @param from source group of node
     * @param to destination group of node
     * @param onCompletion callback result for moving device from/to group
     * @return Pair, first value is mesh action result, the second one is hash code
     */
    @Suppress("UNUSED_PARAMETER")
    open fun moveComponentToGroup(componentName: String, from: String, to: String, onCompletion: ((cmd: MeshCommand, error: Int) -> Unit)? = null): Pair<Int, String> {
        return Pair(-1, "")
    }

    /**
     * Destroy the controller
     */
    open fun destroyController() {
    }
}
