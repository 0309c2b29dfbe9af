/*
 * Keeps one process-wide MeshInfo attached and turns mesh library events into in-place updates of
 * its nodes, plus app-level events for listeners. init must run before getInstance or instance.
 * The constructor starts a background handler thread, then attaches either the mesh whose name was
 * last stored in settings or a newly created default one. BaseMeshCore callbacks pass through
 * onEventHandle, which forwards them only while a mesh is attached. The status handlers change
 * node onOff, lum and temp, dispatch typed change events, and finish with one
 * NodeStatusChangedEvent for the last node that changed; release stops the thread and detaches the
 * mesh.
 */
package com.evbenia.meshenginelib.core

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.evbenia.meshenginelib.db.dao.MeshConfigFileDaoHelper
import com.evbenia.meshenginelib.db.dao.SettingDaoHelper
import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.telinkbase.SharedPreferenceHelper
import com.evbenia.meshenginelib.telinkbase.model.AppSettings
import com.evbenia.meshenginelib.telinkbase.model.MeshInfo
import com.evbenia.meshenginelib.telinkbase.model.NodeBrightnessStatusChangeEvent
import com.evbenia.meshenginelib.telinkbase.model.NodeCTLStatusChangeEvent
import com.evbenia.meshenginelib.telinkbase.model.NodeHSLStatusChangeEvent
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo
import com.evbenia.meshenginelib.telinkbase.model.NodeOnOffStatusChangedEvent
import com.evbenia.meshenginelib.telinkbase.model.NodePhaseStatusChangedEvent
import com.evbenia.meshenginelib.telinkbase.model.NodeStatusChangedEvent
import com.evbenia.meshenginelib.telinkbase.model.UnitConvert
import com.telink.ble.mesh.core.Encipher
import com.telink.ble.mesh.core.message.MeshSigModel
import com.telink.ble.mesh.core.message.config.NodePhaseStatusMessage
import com.telink.ble.mesh.core.message.generic.LevelStatusMessage
import com.telink.ble.mesh.core.message.generic.OnOffStatusMessage
import com.telink.ble.mesh.core.message.lighting.CtlStatusMessage
import com.telink.ble.mesh.core.message.lighting.CtlTemperatureStatusMessage
import com.telink.ble.mesh.core.message.lighting.HslStatusMessage
import com.telink.ble.mesh.core.message.lighting.LightnessStatusMessage
import com.telink.ble.mesh.entity.OnlineStatusInfo
import com.telink.ble.mesh.foundation.Event
import com.telink.ble.mesh.foundation.event.MeshEvent
import com.telink.ble.mesh.foundation.event.NetworkInfoUpdateEvent
import com.telink.ble.mesh.foundation.event.OnlineStatusEvent
import com.telink.ble.mesh.foundation.event.StatusNotificationEvent
import com.telink.ble.mesh.util.Arrays
import com.telink.ble.mesh.util.FileSystem

/**
 * The constructor is private, so instances come only from init, which keeps the given Context for
 * the whole life of the instance.
 */
class MeshCore private constructor(val context: Context) : BaseMeshCore() {
    /**
     * Started once in the constructor and ended with quitSafely in release; a quit HandlerThread
     * cannot be started again, so using the core after release needs destroy followed by init.
     */
    private val offlineCheckThread: HandlerThread = HandlerThread("offline check thread")
    private var offlineHandler: Handler? = null
    /**
     * Null means no mesh is attached; getCurrentMeshInfo and the event handlers that call it use
     * !! and throw while this is null.
     */
    private var attachedMeshInfo: MeshInfo? = null

    companion object {
        private val DEFAULT_MESH_PROVISION_NAME = "DNetworkProvisioner"
        private val DEFAULT_MESH_NETWORK_NAME = "DNetwork"
        private val LAST_MESH_NAME = "last_mesh_name"
        /**
         * Set by init and cleared by destroy; getInstance throws whenever this is null.
         */
        private var meshCoreInstance: MeshCore? = null

        /**
         * Does nothing if an instance already exists, so a second call with another Context keeps
         * the first one.
         */
        fun init(context: Context) {
            if (meshCoreInstance == null)
                meshCoreInstance = MeshCore(context)
        }

        /**
         * Throws if init has not run yet or destroy has run since.
         */
        fun getInstance(): MeshCore = if (meshCoreInstance == null) {
            throw Exception("")
        } else {
            meshCoreInstance!!
        }

        /**
         * The JvmName is needed because the default JVM getter name for this property would clash
         * with the getInstance function above.
         */
        val instance: MeshCore
            @JvmName("instance") get() = getInstance()

        /**
         * Releases before clearing, so the thread and listeners are stopped before a later init
         * builds a fresh instance.
         */
        fun destroy() {
            meshCoreInstance?.release()
            meshCoreInstance = null
        }
    }

    init {
        LogHelper.i(TAG, "MeshCore init")


        //log count
        val initCount = SharedPreferenceHelper.getMeshCoreInitCount(context)
        // The stored counter is read and then written back one higher, so it counts constructions
        // across process restarts.
        LogHelper.i(TAG, "MeshCore init count = " + initCount)
        SharedPreferenceHelper.setMeshCoreInitCount(context, initCount + 1)

        // The thread is started before the Handler is made because a HandlerThread has no looper
        // until it runs.
        if (offlineHandler == null) {
            offlineCheckThread.start()
            offlineHandler = Handler(offlineCheckThread.looper)
        }

        // Runs before any event can arrive, so attachedMeshInfo is set before onEventHandle first
        // checks it.
        loadDefaultMesh()
        closePErrorDialog()
        testEncipher()
    }

    private fun closePErrorDialog() {
        // On API 27 and below the method returns at once; the reflection below runs only on newer
        // releases.
        if (Build.VERSION.SDK_INT <= 27) {
            return
        }
        // Each reflective step is wrapped on its own, so a missing class or member is only printed
        // and construction carries on.
        try {
            val clazz = Class.forName("android.content.pm.PackageParser\$Package")
            val declaredConstructor = clazz.getDeclaredConstructor(String::class.java)
            declaredConstructor.isAccessible = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            // Reaches the current ActivityThread through its static accessor and sets its
            // mHiddenApiWarningShown field to true.
            val clazz = Class.forName("android.app.ActivityThread")
            val currentActivityThread = clazz.getDeclaredMethod("currentActivityThread")
            currentActivityThread.isAccessible = true
            val activityThread = currentActivityThread.invoke(null)
            val mHiddenApiWarningShown = clazz.getDeclaredField("mHiddenApiWarningShown")
            mHiddenApiWarningShown.isAccessible = true
            mHiddenApiWarningShown.setBoolean(activityThread, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadDefaultMesh() {
        LogHelper.i(TAG, "loadDefaultMesh")
        // The stored last-used name wins; without one the default network name is looked up.
        val meshName = if (SettingDaoHelper.exist(LAST_MESH_NAME)) {
            SettingDaoHelper.getValue(LAST_MESH_NAME)
        } else
            DEFAULT_MESH_NETWORK_NAME

        LogHelper.i(TAG, "loadDefaultMesh $meshName")
        var meshInfo: MeshInfo? = null
        // Three outcomes: the config exists and reads back, so the stored object is cast to
        // MeshInfo (a ClassCastException if it is another type); it exists but reads as null; or
        // it is missing. Both failure cases build a new mesh under the default names, even when
        // the stored name was different.
        if (MeshConfigFileDaoHelper.existMeshConfig(meshName)) {
            val path = MeshConfigFileDaoHelper.getMeshConfigFilePath(meshName)
            val storedObject = FileSystem.readAsObject(context, path)
            meshInfo = if (storedObject == null) {
                LogHelper.i(TAG, "cannot read MeshInfo from $path")
                createNewMesh(DEFAULT_MESH_NETWORK_NAME, DEFAULT_MESH_PROVISION_NAME)
            } else {
                LogHelper.i(TAG, "read MeshInfo from $path")
                storedObject as MeshInfo
            }
        } else {
            LogHelper.i(TAG, "not existMeshConfig $meshName")
            meshInfo = createNewMesh(DEFAULT_MESH_NETWORK_NAME, DEFAULT_MESH_PROVISION_NAME)
        }
        attachedMeshInfo = meshInfo
    }

    /**
     * Throws a NullPointerException after release, which sets the handler to null.
     */
    fun getOfflineCheckHandler() = offlineHandler!!

    /**
     * Throws while detached; check isAttachMesh first when detaching is possible.
     */
    fun getCurrentMeshInfo(): MeshInfo = attachedMeshInfo!!

    val currentMeshInfo: MeshInfo
        @JvmName("currentMeshInfo") get() = getCurrentMeshInfo()

    fun isAttachMesh() = attachedMeshInfo != null

    /**
     * Named attachMesh for Java, because the default getter name isAttachMesh would clash with the
     * function above.
     */
    val isAttachMesh: Boolean
        @JvmName("attachMesh") get() = isAttachMesh()

    /**
     * Only detaches the mesh; nothing is saved, and the next event is dropped by onEventHandle.
     */
    fun closeCurrentMesh() {
        attachedMeshInfo = null
    }

    /**
     * While no mesh is attached, every event is logged and dropped instead of reaching the typed
     * handlers.
     */
    override fun onEventHandle(event: Event<String>) {
        attachedMeshInfo?.let {
            super.onEventHandle(event)
        } ?: kotlin.run {
            LogHelper.w(TAG, "skip onEventHandle for non meshInfo")
        }
    }

    /**
     * Only the disconnected type is acted on; other mesh event types pass with no effect.
     */
    override fun onMeshEvent(event: MeshEvent) {
        if (MeshEvent.EVENT_TYPE_DISCONNECTED == event.getType()) {// 连接断开
            // Every node is marked offline (-1) on disconnect.
            AppSettings.ONLINE_STATUS_ENABLE = false
            getCurrentMeshInfo().nodes.forEach {
                it.onOff = NodeInfo.ON_OFF_STATE_OFFLINE
            }
        }
    }

    /**
     * Copies the new IV index and sequence number into the attached mesh and saves it, then sends
     * out a fresh NetworkInfoUpdateEvent with this core as its source, so listeners see the values
     * only after they are stored.
     */
    override fun onNetworkInfoUpdate(event: NetworkInfoUpdateEvent) {
        getCurrentMeshInfo().let {
            val oldIvIndex = it.ivIndex
            it.ivIndex = event.ivIndex
            it.sequenceNumber = event.sequenceNumber
            it.saveOrUpdate(context)

            LogHelper.i(
                TAG,
                "network update -> ivIndex:" + event.ivIndex + ", sequenceNumber: " + event.sequenceNumber
            )
            // Compares the index taken before the update, so the warning fires only when the IV
            // index really moved.
            if (event.ivIndex != oldIvIndex) {
                LogHelper.w(TAG, "!!! ivIndex change " + oldIvIndex + " -> " + event.ivIndex + "， " + it.toString())
            }
            dispatchEvent(
                NetworkInfoUpdateEvent(
                    this, NetworkInfoUpdateEvent.EVENT_TYPE_NETWORKD_INFO_UPDATE,
                    event.sequenceNumber, event.ivIndex
                )
            )
        }
    }

    /**
     * Each entry updates its matching node's onOff, lum and temp from the status bytes, but at
     * most one status-change event is sent for the whole list.
     */
    override fun onOnlineStatusEvent(event: OnlineStatusEvent) {
        val onlineStatusList: List<OnlineStatusInfo>? = event.onlineStatusInfoList
        var lastUpdateNode: NodeInfo? = null
        onlineStatusList?.let {
            for (statusInfo in it) {
                // A null status or one shorter than 3 bytes ends the loop, so entries after it in
                // the list are not handled.
                if (statusInfo.status == null
                    || statusInfo.status.size < 3
                ) {
                    break
                }

                // Entries whose address matches no node are ignored.
                getCurrentMeshInfo().getDeviceByMeshAddress(statusInfo.address)?.let { node ->
                    // sn == 0 means offline; status[0] is lum, status[1] is temp
                    val onOff: Int = if (statusInfo.sn == 0x00.toByte()) NodeInfo.ON_OFF_STATE_OFFLINE else if (statusInfo.status[0] == 0.toByte()) 0 else 1

                    // Example: sn 1 with status [0, 20, x] gives onOff 0; if the node was 1, it
                    // becomes the node to report.
                    if (node.onOff != onOff) {
                        lastUpdateNode = node
                    }
                    node.onOff = (onOff)
                    if (node.lum != statusInfo.status[0].toInt()) {
                        node.lum = statusInfo.status[0].toInt()
                        lastUpdateNode = node
                    }
                    if (node.temp != statusInfo.status[1].toInt()) {
                        node.temp = statusInfo.status[1].toInt()
                        lastUpdateNode = node
                    }
                }
            }

            // Only the last changed node is reported; if nodes A and B both changed, the event is
            // sent for B alone.
            if (lastUpdateNode != null) {
                onNodeInfoStatusChanged(lastUpdateNode!!)
            }
        }
    }

    override fun onStatusNotificationEvent(event: StatusNotificationEvent) {
        val notificationMessage = event.notificationMessage
        val statusMessage = notificationMessage.getStatusMessage()
        // Notifications with no parsed status message are dropped with no event.
        statusMessage ?: return
        val src = notificationMessage.src
        // The two helpers below write a value and return true if it changed; setNodeLum also sets
        // onOff from lum, so lum 0 gives onOff 0 and lum 35 gives onOff 1.
        var lastUpdateNode: NodeInfo? = null
        //dispatch the uplink message event

        var setNodeLum: (NodeInfo, Int) -> kotlin.Boolean = { node, lum ->
            val newOnOff = if (lum > 0) 1 else 0
            var changed = node.getOnOff() != newOnOff
            node.onOff = newOnOff
            if (node.lum != lum) {
                node.lum = lum
                changed = true
            }
            changed
        }

        // Returns whether temp differed before the write, so callers mark the node as changed only
        // on a real difference.
        var setNodeTemp: (NodeInfo, Int) -> kotlin.Boolean = { node, temp ->
            val changed = node.temp != temp
            node.temp = temp
            changed
        }
        if (statusMessage is OnOffStatusMessage) {
            val message: OnOffStatusMessage = statusMessage;
            // A complete message carries a transition, so its target value is taken; otherwise the
            // present value is taken. The branches below follow the same rule.
            val onoff = if (message.isComplete()) message.getTargetOnOff() else message.getPresentOnOff()
            for (node in getCurrentMeshInfo().nodes) {
                if (node.meshAddress == src) {
                    if (node.onOff != onoff.toInt()) {
                        node.onOff = onoff.toInt()
                        lastUpdateNode = node
                    }

                    // The on/off event is sent for the first node at src even when its state did
                    // not change; break stops at that node.
                    dispatchEvent(
                        NodeOnOffStatusChangedEvent(
                            this,
                            NodeOnOffStatusChangedEvent.EVENT_TYPE_ON_OFF_STATUS_CHANGED,
                            node,
                            onoff.toInt()
                        )
                    )
                    break
                }
            }
        } else if (statusMessage is LevelStatusMessage) {
            val message: LevelStatusMessage = statusMessage;
            // The level is turned into lum with UnitConvert.level2lum before any node is compared.
            val lightness: Int = if (message.isComplete()) message.targetLevel else message.getPresentLevel()
            val lightness2lum: Int = UnitConvert.level2lum(lightness.toShort())
            // There is no break, so every node whose lightness element address equals src is
            // updated.
            for (node in getCurrentMeshInfo().nodes) {
                // Nodes without composition data are skipped, since the element address lookups
                // need it.
                if (node.compositionData == null) {
                    continue
                }
                val lightnessAddr = node.getTargetEleAdr(MeshSigModel.SIG_MD_LIGHTNESS_S.modelId)
                if (lightnessAddr == src) {
                    if (setNodeLum(node, lightness2lum)) {
                        lastUpdateNode = node
                    }
                } else {
                    val tempAddr = node.getTargetEleAdr(MeshSigModel.SIG_MD_LIGHT_CTL_TEMP_S.modelId)
                    // When src is the node's CTL temperature element instead, temp takes the same
                    // converted level value.
                    if (tempAddr == src && node.temp != lightness2lum) {
                        node.temp = lightness2lum
                        lastUpdateNode = node
                    }
                }
            }

        } else if (statusMessage is CtlStatusMessage) {
            val message: CtlStatusMessage = statusMessage;
            for (node in getCurrentMeshInfo().nodes) {
                if (node.meshAddress == src) {
                    // Lightness is turned into lum, so setNodeLum may also flip onOff.
                    val lightness: Int = if (message.isComplete()) message.targetLightness else message.getPresentLightness()
                    if (setNodeLum(node, UnitConvert.lightness2lum(lightness))) {
                        lastUpdateNode = node
                    }

                    val temperature = if (message.isComplete()) message.targetTemperature else message.getPresentTemperature()
                    // Temperature is stored after tempToTemp100, but the event below carries the
                    // raw present and target values from the message.
                    if (setNodeTemp(node, UnitConvert.tempToTemp100(temperature))) {
                        lastUpdateNode = node
                    }

                    val ctlStatusChangeEvent = NodeCTLStatusChangeEvent(
                        this,
                        NodeCTLStatusChangeEvent.EVENT_TYPE_CTL_STATUS_CHANGED,
                        node
                    )
                        .setLightness(message.presentLightness, message.targetLightness)
                        .setTemp(message.presentTemperature, message.targetTemperature)
                        .setRemainingTime(message.remainingTime.toInt())

                    dispatchEvent(ctlStatusChangeEvent)
                    break
                }
            }
        } else if (statusMessage is LightnessStatusMessage) {
            for (node in getCurrentMeshInfo().nodes) {
                if (node.meshAddress == src) {
                    val message: LightnessStatusMessage = statusMessage

                    // Same present-or-target choice as the other branches; the value passes
                    // through lightness2lum before it is stored.
                    val newLum: Int = if (message.isComplete()) message.targetLightness else message.getPresentLightness()

                    if (setNodeLum(node, UnitConvert.lightness2lum(newLum))) {
                        lastUpdateNode = node
                    }

                    val brightnessStatusChangeEvent = NodeBrightnessStatusChangeEvent(
                        this,
                        NodeBrightnessStatusChangeEvent.EVENT_TYPE_BRIGHTNESS_STATUS_CHANGED,
                        node
                    )
                        .setLightness(
                            message.presentLightness,
                            message.targetLightness
                        )
                        .setRemainingTime(message.remainingTime.toInt())

                    dispatchEvent(brightnessStatusChangeEvent)
                    break
                }
            }
        } else if (statusMessage is CtlTemperatureStatusMessage) {
            for (node in getCurrentMeshInfo().nodes) {
                if (node.meshAddress == src) {
                    val message: CtlTemperatureStatusMessage = statusMessage
                    val newTemperature: Int = if (message.isComplete()) message.targetTemperature else message.getPresentTemperature()

                    if (setNodeTemp(node, UnitConvert.tempToTemp100(newTemperature))) {
                        lastUpdateNode = node
                    }

                    // The message has no lightness, so both lightness fields of the event are the
                    // node's current lum converted back with lum2lightness.
                    val ctlStatusChangeEvent = NodeCTLStatusChangeEvent(
                        this,
                        NodeCTLStatusChangeEvent.EVENT_TYPE_CTL_STATUS_CHANGED,
                        node
                    )
                        .setLightness(
                            UnitConvert.lum2lightness(node.lum),
                            UnitConvert.lum2lightness(node.lum)
                        )
                        .setTemp(
                            message.presentTemperature, message.targetTemperature
                        )
                        .setRemainingTime(message.remainingTime.toInt())
                    dispatchEvent(ctlStatusChangeEvent)
                    break
                }
            }
        } else if (statusMessage is HslStatusMessage) {
            for (node in getCurrentMeshInfo().nodes) {
                if (node.meshAddress == src) {
                    val message: HslStatusMessage = statusMessage

                    // HSL values are only forwarded in the event; no node field is written, yet
                    // the node is still reported as changed.
                    val hslStatusChangeEvent = NodeHSLStatusChangeEvent(
                        this,
                        NodeHSLStatusChangeEvent.EVENT_TYPE_HSL_STATUS_CHANGED,
                        node
                    )
                        .setHSL(message.hue, message.saturation, message.lightness, message.remainingTime.toInt())

                    dispatchEvent(hslStatusChangeEvent)
                    lastUpdateNode = node
                    break
                }
            }
        } else if (statusMessage is NodePhaseStatusMessage) {
            Log.d(
                "jordan_test",
                "received the refresh phase status message ---> src = " + src
                        + " status = " + statusMessage.status
                        + " phase = " + statusMessage.phase
            )

            // The first node at src is taken; if none matches, no phase event is sent and nothing
            // is reported.
            val nodeInfo: NodeInfo? = getCurrentMeshInfo().nodes.firstOrNull { it.meshAddress == src }
            nodeInfo?.let {
                dispatchEvent(
                    NodePhaseStatusChangedEvent(
                        this,
                        NodePhaseStatusChangedEvent.EVENT_TYPE_NODE_PHASE_STATUS_CHANGED,
                        nodeInfo,
                        statusMessage.status,
                        statusMessage.phase
                    )
                )
                lastUpdateNode = nodeInfo
            }
        }

        // Each notification yields at most one NodeStatusChangedEvent, for the last node marked in
        // the branch taken.
        if (lastUpdateNode != null) {
            onNodeInfoStatusChanged(lastUpdateNode!!)
        }
    }

    private fun onNodeInfoStatusChanged(nodeInfo: NodeInfo) {
        // The event source here is the Context, whereas the other events in this class use the
        // core as their source.
        dispatchEvent(NodeStatusChangedEvent(context, NodeStatusChangedEvent.EVENT_TYPE_NODE_STATUS_CHANGED, nodeInfo))
    }

    /**
     * Computes an AES-CMAC over a fixed key and message with Encipher and only logs the result as
     * hex; nothing else uses it.
     */
    private fun testEncipher() {
        val key: ByteArray = byteArrayOf(
            0x00.toByte(),
            0x01.toByte(),
            0x02.toByte(),
            0x03.toByte(),
            0x04.toByte(),
            0x05.toByte(),
            0x06.toByte(),
            0x07.toByte(),
            0x08.toByte(),
            0x09.toByte(),
            0x0a.toByte(),
            0x0b.toByte(),
            0x0c.toByte(),
            0x0d.toByte(),
            0x0e.toByte(),
            0x0f.toByte()
        )
        val content: ByteArray = byteArrayOf(
            0x01.toByte(),
            0x23.toByte(),
            0x45.toByte(),
            0x67.toByte(),
            0x89.toByte(),
            0x01.toByte(),
            0x22.toByte(),
            0x23.toByte(),
            0x34.toByte(),
            0x45.toByte(),
            0x56.toByte(),
            0x67.toByte(),
            0x78.toByte(),
            0x89.toByte(),
            0x90.toByte(),
            0x02.toByte()
        )
        val aes = Encipher.aesCmac(key, content)
        LogHelper.d(TAG, "aes: " + Arrays.bytesToHexString(aes, ",0x"))
    }

    /**
     * Builds the mesh, sets its provisioner name, saves it and registers its file under
     * networkName so loadDefaultMesh can find it by that name. It does not attach the mesh or
     * store the last-mesh name.
     */
    fun createNewMesh(networkName: String, provisionName: String): MeshInfo {
        val meshInfo = MeshInfo.createNewMesh(context, networkName, provisionName)
        meshInfo.provisionerName = provisionName
        meshInfo.saveOrUpdate(context)
        MeshConfigFileDaoHelper.setMeshConfig(networkName, provisionName, meshInfo.filename)
        LogHelper.i(
            TAG,
            "newMesh: name:" + meshInfo.getName() + ", sequenceNumber:" + meshInfo.sequenceNumber + ", localAddress:"
                    + meshInfo.localAddress + ", UUID:" + meshInfo.uuid.toString() + ",provisionerUUID:"
                    + meshInfo.provisionerUUID.toString()
        )
        return meshInfo
    }

    /**
     * release the mesh core
     */
    fun release() {
        // Pending callbacks are removed before the looper quits, so no queued check runs after
        // release.
        offlineHandler?.removeCallbacksAndMessages(null)
        offlineHandler = null
        offlineCheckThread.quitSafely()
        // Listeners are removed before the mesh is detached.
        releaseEventListener()
        attachedMeshInfo = null
        LogHelper.i(TAG, "release")
    }

    /**
     * remove the initDefaultMesh info from core
     * detach the mesh
     * but persistence still keep the data
     * */
    fun removeMesh() {
        // The stored config and file are kept, so a later start can load this mesh again by its
        // stored name.
        attachedMeshInfo = null
    }

    /**
     * save the initDefaultMesh to persistence
     * */
    fun saveMesh() {
        // Does nothing while no mesh is attached.
        attachedMeshInfo?.saveOrUpdate(context)
    }

    /**
     * Attaches the given mesh, stores its name as the last-used mesh for the next loadDefaultMesh,
     * and dispatches a reset event. It neither saves the mesh nor registers a config file for it.
     */
    fun updateMesh(meshInfo: MeshInfo) {
        attachedMeshInfo = meshInfo
        LogHelper.i(TAG, "localAddress: ${meshInfo.localAddress}, sequence number: ${meshInfo.sequenceNumber}")
        SettingDaoHelper.setValue(LAST_MESH_NAME, meshInfo.name)
        dispatchEvent(MeshEvent(context, "com.telink.sig.mesh.EVENT_TYPE_MESH_RESET", "mesh reset"))
    }
}
