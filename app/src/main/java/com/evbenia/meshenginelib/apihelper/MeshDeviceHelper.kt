/*
 * Reads the attached mesh's node list and starts a device reset by name; the reset and the node's
 * removal are done by MeshKickOutHelper.
 */
package com.evbenia.meshenginelib.apihelper

import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.manager.MeshDeviceManager
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo
import com.telink.ble.mesh.foundation.Event
import com.telink.ble.mesh.foundation.EventListener

/** The node list of the current mesh, and removal of a device. */
object MeshDeviceHelper : BaseHelper() {

    /**
     * Returns a copy, so callers cannot change the mesh's own list; empty when no mesh is
     * attached.
     */
    fun getAllDevice(): List<NodeInfo> =
        if (MeshCore.getInstance().isAttachMesh()) MeshCore.getInstance().getCurrentMeshInfo().nodes.toList() else emptyList()

    val allDevice: List<NodeInfo>
        /**
         * The JvmName keeps this getter from clashing with getAllDevice on the JVM.
         */
        @JvmName("allDeviceList") get() = getAllDevice()

    /** Resets the device; it leaves the mesh only when it answers. */
    fun resetDevice(name: String, failedCallback: () -> Unit, successCallback: () -> Unit) {
        val node = MeshDeviceManager.getDeviceByName(name) ?: return failedCallback()
        MeshKickOutHelper.reset(node) { if (it) successCallback() else failedCallback() }
    }

    override fun onInit(eventListener: EventListener<String>) {
    }

    override fun onRelease(eventListener: EventListener<String>) {
    }

    override fun onEvent(event: Event<String>) {
    }
}
