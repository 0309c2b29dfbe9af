/*
 * Sends a NodeResetMessage and waits for the node's status: pendings maps the target address to
 * its callback, onEvent completes it as true, and a main-thread timeout completes it as false if
 * still pending. Removing the entry first means whichever comes first wins and the other does
 * nothing.
 */
package com.evbenia.meshenginelib.apihelper

import android.os.Handler
import android.os.Looper
import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo
import com.telink.ble.mesh.core.message.config.NodeResetMessage
import com.telink.ble.mesh.core.message.config.NodeResetStatusMessage
import com.telink.ble.mesh.foundation.Event
import com.telink.ble.mesh.foundation.EventListener
import com.telink.ble.mesh.foundation.MeshService
import com.telink.ble.mesh.foundation.event.StatusNotificationEvent

/** Removes nodes from the mesh: a node reset message, then the node is dropped from the mesh file. */
object MeshKickOutHelper : BaseHelper() {
    private const val RESET_TIMEOUT = 3000L
    private val handler = Handler(Looper.getMainLooper())
    /** mesh address -> result of its reset */
    private val pendings = HashMap<Int, (Boolean) -> Unit>()

    /** Resets the node and drops it after delay ms, whether it answered or not. */
    fun kickOut(node: NodeInfo, delay: Long = 500L, onDone: () -> Unit) {
        // The result is ignored; the node is removed after delay either way.
        reset(node) {}
        handler.postDelayed({
            removeNode(node)
            onDone()
        }, delay)
    }

    /** Resets the node; on its answer drops it and reports true, else reports false after a timeout. */
    internal fun reset(node: NodeInfo, cb: (Boolean) -> Unit) {
        checkInit()
        val address = node.meshAddress
        if (!MeshService.getInstance().sendMeshMessage(NodeResetMessage(address))) {
            LogHelper.w(TAG, "reset not sent: ${node.name}")
            return cb(false)
        }
        // On success the node leaves the mesh file before the caller hears of it.
        pendings[address] = { success ->
            if (success) removeNode(node)
            cb(success)
        }
        handler.postDelayed({ pendings.remove(address)?.invoke(false) }, RESET_TIMEOUT)
    }

    private fun removeNode(node: NodeInfo) {
        // Saves only when the node was still in the list, so removal by both reset and kickOut
        // saves once.
        if (MeshCore.getInstance().getCurrentMeshInfo().nodes.remove(node)) MeshCore.getInstance().saveMesh()
    }

    override fun onInit(eventListener: EventListener<String>) {
        MeshCore.getInstance().addEventListener(NodeResetStatusMessage::class.java.name, eventListener)
    }

    override fun onRelease(eventListener: EventListener<String>) {
        MeshCore.getInstance().removeEventListener(eventListener)
        handler.removeCallbacksAndMessages(null)
        pendings.clear()
    }

    override fun onEvent(event: Event<String>) {
        // Any reset status answers the pending reset for its source address.
        val src = (event as? StatusNotificationEvent)?.notificationMessage?.src ?: return
        pendings.remove(src)?.invoke(true)
    }
}
