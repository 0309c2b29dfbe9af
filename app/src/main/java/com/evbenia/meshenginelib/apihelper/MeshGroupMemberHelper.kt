/*
 * Runs one subscription change at a time as a queue of config messages: setGroups builds the
 * queue, sendNext sends the head and arms a timeout, and each good status reply from the node
 * sends the next. finish ends the run on an empty queue, a refused send, a bad status or a
 * timeout, drops what is left and hands the result to the callback. The node's subList and the
 * saved mesh change only after every message succeeded.
 */
package com.evbenia.meshenginelib.apihelper

import android.os.Handler
import android.os.Looper
import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo
import com.telink.ble.mesh.core.message.MeshSigModel
import com.telink.ble.mesh.core.message.config.ModelSubscriptionSetMessage
import com.telink.ble.mesh.core.message.config.ModelSubscriptionStatusMessage
import com.telink.ble.mesh.foundation.Event
import com.telink.ble.mesh.foundation.EventListener
import com.telink.ble.mesh.foundation.MeshService
import com.telink.ble.mesh.foundation.event.StatusNotificationEvent

/** Changes the group subscriptions of a node's models, one config message at a time. */
object MeshGroupMemberHelper : BaseHelper() {
    private const val TIMEOUT = 3000L
    /**
     * Main-looper handler, so timeouts run on the main thread; only one timeout is pending at a
     * time.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val queue = ArrayDeque<ModelSubscriptionSetMessage>()
    private var node: NodeInfo? = null
    private var add: List<Int> = emptyList()
    private var delete: List<Int> = emptyList()
    /**
     * Non-null while a run is active; it doubles as the busy flag.
     */
    private var callback: ((Boolean) -> Unit)? = null

    /** Subscribes the node's lighting models to the groups in add and unsubscribes them from delete. */
    internal fun setGroups(node: NodeInfo, add: List<Int>, delete: List<Int>, cb: (Boolean) -> Unit) {
        checkInit()
        // A run in progress rejects the new request at once.
        if (callback != null) return cb(false)
        // Only the default subscription models the node has an element for are targeted.
        val models = MeshSigModel.getDefaultSubList().filter { node.getTargetEleAdr(it.modelId) != -1 }
        if (models.isEmpty() && (add.isNotEmpty() || delete.isNotEmpty())) return cb(false)
        // Deletes are queued before adds, one message per group and model; e.g. one add and one
        // delete on 3 models queue 6 messages. Empty lists leave the queue empty, and the run
        // succeeds at once.
        for ((groups, mode) in listOf(delete to ModelSubscriptionSetMessage.MODE_DELETE, add to ModelSubscriptionSetMessage.MODE_ADD)) {
            for (group in groups) for (model in models) queue.add(ModelSubscriptionSetMessage.getSimple(
                node.meshAddress, mode, node.getTargetEleAdr(model.modelId), group, model.modelId, true))
        }
        this.node = node
        this.add = add
        this.delete = delete
        callback = cb
        sendNext()
    }

    private fun sendNext() {
        // Clears the previous message's timeout before the next one is armed.
        handler.removeCallbacksAndMessages(null)
        val message = queue.removeFirstOrNull() ?: return finish(true)
        if (!MeshService.getInstance().sendMeshMessage(message)) return finish(false)
        handler.postDelayed({ finish(false) }, TIMEOUT)
    }

    private fun finish(success: Boolean) {
        handler.removeCallbacksAndMessages(null)
        queue.clear()
        if (success) node?.apply {
            subList.removeAll(delete)
            subList.addAll(add)
            MeshCore.getInstance().saveMesh()
        }
        LogHelper.i(TAG, "subscription of ${node?.name} done: $success")
        val cb = callback
        callback = null
        node = null
        cb?.invoke(success)
    }

    override fun onInit(eventListener: EventListener<String>) {
        MeshCore.getInstance().addEventListener(ModelSubscriptionStatusMessage::class.java.name, eventListener)
    }

    override fun onRelease(eventListener: EventListener<String>) {
        MeshCore.getInstance().removeEventListener(eventListener)
        handler.removeCallbacksAndMessages(null)
        queue.clear()
        callback = null
        node = null
    }

    override fun onEvent(event: Event<String>) {
        val notification = (event as? StatusNotificationEvent)?.notificationMessage ?: return
        // Replies from other nodes or outside a run are ignored.
        if (callback == null || notification.src != node?.meshAddress) return
        val status = notification.statusMessage as? ModelSubscriptionStatusMessage ?: return
        if (status.status != 0) finish(false) else sendNext()
    }
}
