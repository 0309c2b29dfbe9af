/*
 * Every get and set runs through send. It resolves the name to a device address, or to a group
 * address when no device has that name, builds the message with the default app key index and the
 * expected response count, and hands it to MeshService. When a status type and callback are given,
 * send also queues a Pending whose timeout fires after TIMEOUT. Events registered in onInit arrive
 * in onEvent, which scales values back, tells the listener and passes each status to resolve for
 * the waiting Pendings. The listener, pendings, reportedOnOff and the main-looper handler are
 * shared state, and onRelease clears all of them.
 */
package com.evbenia.meshenginelib.manager

import android.os.Handler
import android.os.Looper
import com.evbenia.meshenginelib.Checker
import com.evbenia.meshenginelib.MeshCommand
import com.evbenia.meshenginelib.MeshState
import com.evbenia.meshenginelib.apihelper.BaseHelper
import com.evbenia.meshenginelib.apihelper.MeshGroupHelper
import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.telinkbase.model.NodeBrightnessStatusChangeEvent
import com.evbenia.meshenginelib.telinkbase.model.NodeCTLStatusChangeEvent
import com.evbenia.meshenginelib.telinkbase.model.NodeHSLStatusChangeEvent
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo
import com.evbenia.meshenginelib.telinkbase.model.NodeOnOffStatusChangedEvent
import com.evbenia.meshenginelib.telinkbase.model.NodePhaseStatusChangedEvent
import com.evbenia.meshenginelib.telinkbase.model.NodeStatusChangedEvent
import com.telink.ble.mesh.core.message.MeshMessage
import com.telink.ble.mesh.core.message.MeshSigModel
import com.telink.ble.mesh.core.message.config.NodePhaseGetMessage
import com.telink.ble.mesh.core.message.generic.OnOffGetMessage
import com.telink.ble.mesh.core.message.generic.OnOffSetMessage
import com.telink.ble.mesh.core.message.lighting.CtlGetMessage
import com.telink.ble.mesh.core.message.lighting.CtlSetMessage
import com.telink.ble.mesh.core.message.lighting.HslGetMessage
import com.telink.ble.mesh.core.message.lighting.HslSetMessage
import com.telink.ble.mesh.core.message.lighting.LightnessGetMessage
import com.telink.ble.mesh.core.message.lighting.LightnessSetMessage
import com.telink.ble.mesh.foundation.Event
import com.telink.ble.mesh.foundation.EventListener
import com.telink.ble.mesh.foundation.MeshService
import com.telink.ble.mesh.foundation.event.AutoConnectEvent
import com.telink.ble.mesh.foundation.event.MeshEvent

/**
 * Light control of a device or a group (componentName). Values are in the app's ranges while
 * Checker.IS_LDC_VALUE is set (lightness 0..50, hue 0..360, saturation 0..100), else raw mesh values;
 * temperature is in Kelvin. Status reports of the nodes go to the OnStatusChangeListener, and to the
 * callback of the request they answer.
 */
object MeshComponentManager : BaseHelper() {

    /**
     * Values in these status objects are already scaled back by fromMesh where a range applies;
     * temperatures and remainingTime come as reported.
     */
    interface OnStatusChangeListener {
        class TLOnOffStatus(val name: String, val value: Int)
        class TLBrightnessStatus(val name: String, val targetLightness: Int, val presentLightness: Int, val remainingTime: Int)
        class TLHslStatus(val name: String, val hue: Int, val saturation: Int, val lightness: Int)
        class TLCtlStatus(val name: String, val presentLightness: Int, val presentTemp: Int, val targetLightness: Int, val targetTemp: Int, val remainingTime: Int)

        fun onOnOffStatus(onOffStatus: TLOnOffStatus)
        fun onBrightnessStatus(brightnessStatus: TLBrightnessStatus)
        fun onHslStatus(hslStatus: TLHslStatus)
        fun onCtlStatus(ctlStatus: TLCtlStatus)
        /** 1: proxy connected, 0: disconnected */
        fun onNetworkStatusChanged(status: Int)
        fun isTracingAck(): Boolean
        fun onNodePhaseStatusChanged(event: NodePhaseStatusChangedEvent?)
    }

    /**
     * Milliseconds a Pending waits for its status before its callback gets a null node.
     */
    private const val TIMEOUT = 3000L
    /**
     * Brightness and CTL lightness use this range, while HSL lightness uses MAX_HSL_LIGHTNESS;
     * with scaling on, 50 here and 100 there both mean full mesh lightness 65535.
     */
    private const val MAX_LIGHTNESS = 50
    private const val MAX_HSL_LIGHTNESS = 100
    private const val MAX_HUE = 360
    private const val MAX_SAT = 100
    /**
     * These event type strings serve twice: to register in onInit, and to match a Pending to a
     * status in resolve.
     */
    private const val TYPE_ON_OFF = NodeOnOffStatusChangedEvent.EVENT_TYPE_ON_OFF_STATUS_CHANGED
    private const val TYPE_BRIGHTNESS = NodeBrightnessStatusChangeEvent.EVENT_TYPE_BRIGHTNESS_STATUS_CHANGED
    private const val TYPE_CTL = NodeCTLStatusChangeEvent.EVENT_TYPE_CTL_STATUS_CHANGED
    private const val TYPE_HSL = NodeHSLStatusChangeEvent.EVENT_TYPE_HSL_STATUS_CHANGED

    /** A request waiting for its status; node is null on timeout. */
    private class Pending(val type: String, val address: Int, val cb: (NodeInfo?, Event<String>?) -> Unit)

    /**
     * Only one listener is kept; setting another replaces it.
     */
    private var listener: OnStatusChangeListener? = null
    /**
     * Waiting requests in the order sent; entries leave through resolve or their timeout, and
     * onRelease drops the rest.
     */
    private val pendings = mutableListOf<Pending>()
    /** last on/off reported per node address */
    private val reportedOnOff = HashMap<Int, Int>()
    /**
     * Timeouts run on the main looper, so a timed-out request's callback runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun setOnStatusChangeListener(listener: OnStatusChangeListener) {
        this.listener = listener
    }

    /**
     * With scaling on, the value is clamped to 0..max, stretched to 0..65535 in Long arithmetic
     * and truncated. For example, lightness 25 of 50 gives 25 * 65535 / 50 = 32767, and 60 is
     * clamped to 50 and gives 65535.
     */
    private fun toMesh(value: Int, max: Int) = if (Checker.IS_LDC_VALUE) (value.coerceIn(0, max) * 65535L / max).toInt() else value
    /**
     * The inverse rounds to the nearest step by adding 32767 before dividing. For example, 32767
     * on a 0..50 range gives (1638350 + 32767) / 65535 = 25, and 65535 gives 50.
     */
    private fun fromMesh(value: Int, max: Int) = if (Checker.IS_LDC_VALUE) ((value * max.toLong() + 32767) / 65535).toInt() else value

    private fun nodeOf(name: String) = MeshDeviceManager.getDeviceByName(name)
    /**
     * Failure callbacks always get a non-null node: the known device, or a new NodeInfo carrying
     * only the name when the component is a group or unknown.
     */
    private fun failNode(name: String) = nodeOf(name) ?: NodeInfo().apply { this.name = name }

    /** Sends the message built for the component's address; with a type and a callback, waits for that status. */
    private fun send(
        cmd: MeshCommand, name: String, type: String?, cb: ((NodeInfo?, Event<String>?) -> Unit)?,
        build: (address: Int, appKeyIndex: Int, rspMax: Int) -> MeshMessage
    ): MeshMessage? {
        checkInit()
        // Stays null unless the block runs and MeshService accepts the message; the public methods
        // treat null as failure.
        var sent: MeshMessage? = null
        Checker(cmd).checkMeshAndServiceAttach().checkExistDeviceOrGroup(name).run {
            val node = nodeOf(name)
            // A device with the name wins over a group of the same name.
            val group = if (node == null) MeshGroupManager.getGroupByName(name) else null
            // The !! throws when the name matches neither a device nor a group.
            val address = node?.meshAddress ?: group!!.address
            // Expected number of responses: 1 for a device and the member count for a group, for
            // example 4 for a group of four lights.
            val rspMax = if (node != null) 1 else MeshGroupHelper.getMemberList(group!!).size
            val message = build(address, MeshCore.getInstance().getCurrentMeshInfo().getDefaultAppKeyIndex(), rspMax)
            if (MeshService.getInstance().sendMeshMessage(message)) {
                sent = message
                if (type != null && cb != null) {
                    // Queued only after a successful send, so a failed send never leaves a Pending
                    // or a timeout behind.
                    val pending = Pending(type, address, cb)
                    pendings.add(pending)
                    // If resolve removed the Pending first, remove returns false and the callback
                    // is not called a second time; otherwise the callback gets (null, null) after
                    // 3000 ms.
                    handler.postDelayed({ if (pendings.remove(pending)) cb(null, null) }, TIMEOUT)
                }
                // The block yields a MeshState paired with a short text, in the not-sent case as
                // well.
                MeshState.ENGINE_SUCCESS to "sent"
            } else MeshState.ENGINE_ERR_NOT_CONNECTED to "not sent"
        }
        return sent
    }

    /** Hands the status to the requests it answers: same address, or a group the node is in. */
    private fun resolve(type: String, node: NodeInfo, event: Event<String>) {
        // filter works on a copy, so removing from pendings during forEach does not disturb the
        // loop. A group request is answered by the first member whose subList holds the group
        // address, and later members find nothing waiting. One status can also answer several
        // Pendings at once, such as a device request and a group request of the same type.
        pendings.filter { it.type == type && (it.address == node.meshAddress || node.subList.contains(it.address)) }.forEach {
            pendings.remove(it)
            it.cb(node, event)
        }
    }

    /**
     * Only whether a status arrived counts: a node means resolve delivered one, and null means the
     * timeout fired; the reported values are dropped.
     */
    private fun ackOnly(onSuccess: () -> Unit, onFailed: () -> Unit): (NodeInfo?, Event<String>?) -> Unit =
        { node, _ -> if (node != null) onSuccess() else onFailed() }

    // ---- on/off

    fun getOnOff(componentName: String): MeshMessage? =
        send(MeshCommand.ON_OFF_GET, componentName, null, null) { a, k, r -> OnOffGetMessage.getSimple(a, k, r) }

    /** cb gets (success, node, onOff). */
    fun getOnOff(componentName: String, cb: (Boolean, NodeInfo, Int) -> Unit): Boolean =
        send(MeshCommand.ON_OFF_GET, componentName, TYPE_ON_OFF, onOffCallback(componentName, cb)) { a, k, r -> OnOffGetMessage.getSimple(a, k, r) } != null

    /**
     * There are three outcomes. A failed send calls onFailed at once; without ack, onSuccess
     * follows the send because no status is awaited; with ack, ackOnly decides after a status or
     * the timeout.
     */
    fun setOnOff(componentName: String, on: Boolean, ack: Boolean, onSuccess: () -> Unit, onFailed: () -> Unit) {
        if (send(MeshCommand.ON_OFF, componentName, TYPE_ON_OFF, if (ack) ackOnly(onSuccess, onFailed) else null) { a, k, r ->
                OnOffSetMessage.getSimple(a, k, if (on) 1 else 0, ack, r)
            } == null) onFailed() else if (!ack) onSuccess()
    }

    /** transition and delay are not sent; cb gets (success, node, onOff). */
    fun setOnOff(componentName: String, on: Boolean, ack: Boolean, transition: Int, delay: Int, cb: (Boolean, NodeInfo, Int) -> Unit): Boolean =
        send(MeshCommand.ON_OFF, componentName, TYPE_ON_OFF, onOffCallback(componentName, cb)) { a, k, r ->
            OnOffSetMessage.getSimple(a, k, if (on) 1 else 0, ack, r)
        } != null

    /**
     * Success needs both a node and an on/off event; on failure cb gets 0, so check the Boolean
     * before reading the value.
     */
    private fun onOffCallback(name: String, cb: (Boolean, NodeInfo, Int) -> Unit): (NodeInfo?, Event<String>?) -> Unit = { node, e ->
        if (node != null && e is NodeOnOffStatusChangedEvent) cb(true, node, e.status) else cb(false, failNode(name), 0)
    }

    // ---- lightness

    fun getBrightness(componentName: String): MeshMessage? =
        send(MeshCommand.BRIGHTNESS_GET, componentName, null, null) { a, k, r -> LightnessGetMessage.getSimple(a, k, r) }

    /** cb gets (success, node, present, target, remainingTime). */
    fun getBrightness(componentName: String, cb: (Boolean, NodeInfo, Int, Int, Int) -> Unit): Boolean =
        send(MeshCommand.BRIGHTNESS_GET, componentName, TYPE_BRIGHTNESS, brightnessCallback(componentName, cb)) { a, k, r ->
            LightnessGetMessage.getSimple(a, k, r)
        } != null

    /**
     * Same outcomes as setOnOff; with scaling on, lightness outside 0..50 is clamped by toMesh,
     * and otherwise it is sent as given.
     */
    fun setBrightness(componentName: String, lightness: Int, ack: Boolean, onSuccess: () -> Unit, onFailed: () -> Unit) {
        if (send(MeshCommand.BRIGHTNESS, componentName, TYPE_BRIGHTNESS, if (ack) ackOnly(onSuccess, onFailed) else null) { a, k, r ->
                LightnessSetMessage.getSimple(a, k, toMesh(lightness, MAX_LIGHTNESS), ack, r)
            } == null) onFailed() else if (!ack) onSuccess()
    }

    /** transition and delay are not sent; cb gets (success, node, present, target, remainingTime). */
    fun setLightness(componentName: String, lightness: Int, ack: Boolean, transition: Int, delay: Int, cb: (Boolean, NodeInfo, Int, Int, Int) -> Unit): Boolean =
        send(MeshCommand.BRIGHTNESS, componentName, TYPE_BRIGHTNESS, brightnessCallback(componentName, cb)) { a, k, r ->
            LightnessSetMessage.getSimple(a, k, toMesh(lightness, MAX_LIGHTNESS), ack, r)
        } != null

    /**
     * Present and target go back to 0..50, remainingTime passes through unscaled, and a failure
     * gives zeros.
     */
    private fun brightnessCallback(name: String, cb: (Boolean, NodeInfo, Int, Int, Int) -> Unit): (NodeInfo?, Event<String>?) -> Unit = { node, e ->
        if (node != null && e is NodeBrightnessStatusChangeEvent) cb(true, node,
            fromMesh(e.presentLightness, MAX_LIGHTNESS), fromMesh(e.targetLightness, MAX_LIGHTNESS), e.remainingTime)
        else cb(false, failNode(name), 0, 0, 0)
    }

    // ---- CTL

    fun getCTL(componentName: String): MeshMessage? =
        send(MeshCommand.CTL_GET, componentName, null, null) { a, k, r -> CtlGetMessage.getSimple(a, k, r) }

    /** cb gets (success, node, presentLightness, targetLightness, presentTemp, targetTemp, remainingTime). */
    fun getCTL(componentName: String, cb: (Boolean, NodeInfo, Int, Int, Int, Int, Int) -> Unit): Boolean =
        send(MeshCommand.CTL_GET, componentName, TYPE_CTL, ctlCallback(componentName, cb)) { a, k, r -> CtlGetMessage.getSimple(a, k, r) } != null

    /**
     * This form always sends deltaUV 0, and temp goes out unscaled.
     */
    fun setCTL(componentName: String, lightness: Int, temp: Int, ack: Boolean, onSuccess: () -> Unit, onFailed: () -> Unit) {
        if (send(MeshCommand.CTL, componentName, TYPE_CTL, if (ack) ackOnly(onSuccess, onFailed) else null) { a, k, r ->
                CtlSetMessage.getSimple(a, k, toMesh(lightness, MAX_LIGHTNESS), temp, 0, ack, r)
            } == null) onFailed() else if (!ack) onSuccess()
    }

    /** transition and delay are not sent; cb as for getCTL. */
    fun setCTL(componentName: String, lightness: Int, temp: Int, deltaUV: Int, ack: Boolean, transition: Int, delay: Int,
               cb: (Boolean, NodeInfo, Int, Int, Int, Int, Int) -> Unit): Boolean =
        send(MeshCommand.CTL, componentName, TYPE_CTL, ctlCallback(componentName, cb)) { a, k, r ->
            CtlSetMessage.getSimple(a, k, toMesh(lightness, MAX_LIGHTNESS), temp, deltaUV, ack, r)
        } != null

    /**
     * Orders the values as the lightness pair followed by the temperature pair, unlike
     * TLCtlStatus, which alternates them.
     */
    private fun ctlCallback(name: String, cb: (Boolean, NodeInfo, Int, Int, Int, Int, Int) -> Unit): (NodeInfo?, Event<String>?) -> Unit = { node, e ->
        if (node != null && e is NodeCTLStatusChangeEvent) cb(true, node, fromMesh(e.presentLightness, MAX_LIGHTNESS),
            fromMesh(e.targetLightness, MAX_LIGHTNESS), e.presentTemp, e.targetTemp, e.remainingTime)
        else cb(false, failNode(name), 0, 0, 0, 0, 0)
    }

    // ---- HSL

    fun getHSL(componentName: String): MeshMessage? =
        send(MeshCommand.HSL_GET, componentName, null, null) { a, k, r -> HslGetMessage.getSimple(a, k, r) }

    /** cb gets (success, node, hue, saturation, lightness, remainingTime). */
    fun getHSL(componentName: String, cb: (Boolean, NodeInfo, Int, Int, Int, Int) -> Unit): Boolean =
        send(MeshCommand.HSL_GET, componentName, TYPE_HSL, hslCallback(componentName, cb)) { a, k, r -> HslGetMessage.getSimple(a, k, r) } != null

    /**
     * The message takes lightness, hue and saturation in that order, each on its own range; with
     * scaling on, hue 180, saturation 50 and lightness 100 become 32767, 32767 and 65535.
     */
    fun setHSL(componentName: String, hue: Int, sat: Int, lightness: Int, ack: Boolean, onSuccess: () -> Unit, onFailed: () -> Unit) {
        if (send(MeshCommand.HSL, componentName, TYPE_HSL, if (ack) ackOnly(onSuccess, onFailed) else null) { a, k, r ->
                HslSetMessage.getSimple(a, k, toMesh(lightness, MAX_HSL_LIGHTNESS), toMesh(hue, MAX_HUE), toMesh(sat, MAX_SAT), ack, r)
            } == null) onFailed() else if (!ack) onSuccess()
    }

    /** transition and delay are not sent; cb as for getHSL. */
    fun setHSL(componentName: String, hue: Int, sat: Int, lightness: Int, ack: Boolean, transition: Int, delay: Int,
               cb: (Boolean, NodeInfo, Int, Int, Int, Int) -> Unit): Boolean =
        send(MeshCommand.HSL, componentName, TYPE_HSL, hslCallback(componentName, cb)) { a, k, r ->
            HslSetMessage.getSimple(a, k, toMesh(lightness, MAX_HSL_LIGHTNESS), toMesh(hue, MAX_HUE), toMesh(sat, MAX_SAT), ack, r)
        } != null

    /**
     * Unlike the listener's TLHslStatus, this callback also gets remainingTime.
     */
    private fun hslCallback(name: String, cb: (Boolean, NodeInfo, Int, Int, Int, Int) -> Unit): (NodeInfo?, Event<String>?) -> Unit = { node, e ->
        if (node != null && e is NodeHSLStatusChangeEvent) cb(true, node, fromMesh(e.hue, MAX_HUE), fromMesh(e.saturation, MAX_SAT),
            fromMesh(e.lightness, MAX_HSL_LIGHTNESS), e.remainingTime)
        else cb(false, failNode(name), 0, 0, 0, 0)
    }

    // ---- capabilities and phase

    /** A device supports the model; a group when one of its members does. */
    fun supportSigModel(componentName: String, model: MeshSigModel): Boolean {
        val node = nodeOf(componentName)
        if (node != null) return node.supportSigModel(model.modelId)
        val group = MeshGroupManager.getGroupByName(componentName) ?: return false
        // An empty group gives false, since any is false on an empty list.
        return MeshGroupHelper.getMemberList(group).any { it.supportSigModel(model.modelId) }
    }

    /**
     * Only devices are checked, so a group name always gives false.
     */
    fun supportVendorSpec(componentName: String): Boolean = nodeOf(componentName)?.supportVendorModel() ?: false

    /** The answer comes as onNodePhaseStatusChanged. */
    fun sendGetNodePhaseCommand(nodeName: String) {
        checkInit()
        // Only devices get a phase request, and a group or unknown name is logged and dropped. No
        // Pending or timeout is kept, because the answer only reaches the listener.
        val node = nodeOf(nodeName) ?: return LogHelper.w(TAG, "phase get: no node $nodeName")
        if (!MeshService.getInstance().sendMeshMessage(NodePhaseGetMessage(node.meshAddress))) LogHelper.w(TAG, "phase get not sent: $nodeName")
    }

    override fun onInit(eventListener: EventListener<String>) {
        // onEvent acts only on these types; the status types also feed resolve, so a type missing
        // here would leave its requests to time out.
        listOf(TYPE_ON_OFF, TYPE_BRIGHTNESS, TYPE_CTL, TYPE_HSL, NodePhaseStatusChangedEvent.EVENT_TYPE_NODE_PHASE_STATUS_CHANGED,
            NodeStatusChangedEvent.EVENT_TYPE_NODE_STATUS_CHANGED, AutoConnectEvent.EVENT_TYPE_AUTO_CONNECT_LOGIN, MeshEvent.EVENT_TYPE_DISCONNECTED
        ).forEach { MeshCore.getInstance().addEventListener(it, eventListener) }
    }

    override fun onRelease(eventListener: EventListener<String>) {
        MeshCore.getInstance().removeEventListener(eventListener)
        // Cancels every queued timeout; the cleared Pendings are not called, so callers still
        // waiting get no answer.
        handler.removeCallbacksAndMessages(null)
        pendings.clear()
        reportedOnOff.clear()
        // After a release, setOnStatusChangeListener must be called again to get status reports.
        listener = null
    }

    override fun onEvent(event: Event<String>) {
        when (event) {
            is NodeOnOffStatusChangedEvent -> {
                // Recording the value here stops the next NodeStatusChangedEvent carrying the same
                // on/off from reporting it again.
                reportedOnOff[event.nodeInfo.meshAddress] = event.status
                listener?.onOnOffStatus(OnStatusChangeListener.TLOnOffStatus(event.nodeInfo.name, event.status))
                resolve(event.type, event.nodeInfo, event)
            }
            is NodeBrightnessStatusChangeEvent -> {
                // TLBrightnessStatus takes target before present, and the arguments follow that
                // order.
                listener?.onBrightnessStatus(OnStatusChangeListener.TLBrightnessStatus(event.nodeInfo.name,
                    fromMesh(event.targetLightness, MAX_LIGHTNESS), fromMesh(event.presentLightness, MAX_LIGHTNESS), event.remainingTime))
                resolve(event.type, event.nodeInfo, event)
            }
            is NodeCTLStatusChangeEvent -> {
                listener?.onCtlStatus(OnStatusChangeListener.TLCtlStatus(event.nodeInfo.name, fromMesh(event.presentLightness, MAX_LIGHTNESS),
                    event.presentTemp, fromMesh(event.targetLightness, MAX_LIGHTNESS), event.targetTemp, event.remainingTime))
                resolve(event.type, event.nodeInfo, event)
            }
            is NodeHSLStatusChangeEvent -> {
                // remainingTime is not passed to the listener here, only to request callbacks.
                listener?.onHslStatus(OnStatusChangeListener.TLHslStatus(event.nodeInfo.name, fromMesh(event.hue, MAX_HUE),
                    fromMesh(event.saturation, MAX_SAT), fromMesh(event.lightness, MAX_HSL_LIGHTNESS)))
                resolve(event.type, event.nodeInfo, event)
            }
            // on/off changes known otherwise (online status, lightness); -1: offline
            is NodeStatusChangedEvent -> if (reportedOnOff.put(event.nodeInfo.meshAddress, event.nodeInfo.onOff) != event.nodeInfo.onOff) {
                // Reached when put returned a different previous value. put returns null for a
                // node's first status, so that one is always reported: 1 then 1 reports once, and
                // 1 then -1 reports twice.
                listener?.onOnOffStatus(OnStatusChangeListener.TLOnOffStatus(event.nodeInfo.name, event.nodeInfo.onOff))
            }
            is NodePhaseStatusChangedEvent -> {
                // The phase is written onto the event's node before the listener sees it.
                event.nodeInfo.netKeyPhase = event.phase
                listener?.onNodePhaseStatusChanged(event)
            }
            else -> when (event.type) {
                // Any other type that reaches this branch is ignored.
                AutoConnectEvent.EVENT_TYPE_AUTO_CONNECT_LOGIN -> listener?.onNetworkStatusChanged(1)
                MeshEvent.EVENT_TYPE_DISCONNECTED -> listener?.onNetworkStatusChanged(0)
            }
        }
    }
}
