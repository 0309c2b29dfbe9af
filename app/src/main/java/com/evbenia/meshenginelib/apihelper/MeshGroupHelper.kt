/*
 * Reads groups and their members from the attached mesh and turns a move request into add and
 * delete lists for MeshGroupMemberHelper.
 */
package com.evbenia.meshenginelib.apihelper

import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.manager.MeshDeviceManager
import com.evbenia.meshenginelib.manager.MeshGroupManager
import com.evbenia.meshenginelib.telinkbase.model.GroupInfo
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo
import com.telink.ble.mesh.foundation.Event
import com.telink.ble.mesh.foundation.EventListener

/** Group lists and membership. */
object MeshGroupHelper : BaseHelper() {

    fun getAllGroup(): List<GroupInfo> =
        if (MeshCore.getInstance().isAttachMesh()) MeshCore.getInstance().getCurrentMeshInfo().groups.toList() else emptyList()

    /**
     * A node is a member when its subList holds the group address; the group itself keeps no
     * member list.
     */
    fun getMemberList(group: GroupInfo): List<NodeInfo> =
        MeshCore.getInstance().getCurrentMeshInfo().nodes.filter { it.subList.contains(group.address) }

    /**
     * Moves the device into the group: it subscribes to the group and the group's parents, and leaves
     * its other groups.
     */
    fun addDevice(groupName: String, componentName: String, onSuccess: () -> Unit, onFailed: () -> Unit) {
        val node = MeshDeviceManager.getDeviceByName(componentName)
        var group = MeshGroupManager.getGroupByName(groupName)
        if (node == null || group == null) return onFailed()
        val groups = mutableListOf<Int>()
        val meshInfo = MeshCore.getInstance().getCurrentMeshInfo()
        // Walks up the parent chain; the contains check stops on a cycle, and a parent address
        // matching no group ends the walk. E.g. C001 with parent C000, whose parent matches none,
        // gives [C001, C000].
        while (group != null && !groups.contains(group.address)) {
            groups.add(group.address)
            group = meshInfo.groups.firstOrNull { it.address == group!!.parentAddress }
        }
        // Only the difference is sent: a node subscribed to C000 and C005 moved to C001 gets add
        // [C001] and delete [C005].
        MeshGroupMemberHelper.setGroups(node, groups.filter { !node.subList.contains(it) }, node.subList.filter { !groups.contains(it) }) { success ->
            if (success) onSuccess() else onFailed()
        }
    }

    override fun onInit(eventListener: EventListener<String>) {
    }

    override fun onRelease(eventListener: EventListener<String>) {
    }

    override fun onEvent(event: Event<String>) {
    }
}
