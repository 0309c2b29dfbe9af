/*
 * Finds, creates and deletes groups of the attached mesh, writing every change back through
 * MeshCore.saveMesh. A group counts as online when any member is not offline. deleteGroup resets
 * the members one after another through MeshDeviceHelper and removes the group only once all have
 * answered. deleteGroupByName removes the group at once and strips its address from every node's
 * subscription list.
 */
package com.evbenia.meshenginelib.manager

import com.evbenia.meshenginelib.apihelper.BaseHelper
import com.evbenia.meshenginelib.apihelper.MeshDeviceHelper
import com.evbenia.meshenginelib.apihelper.MeshGroupHelper
import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.telinkbase.model.GroupInfo
import com.telink.ble.mesh.foundation.Event
import com.telink.ble.mesh.foundation.EventListener

/** The groups (rooms) of the current mesh. */
object MeshGroupManager : BaseHelper() {

    fun getGroupByName(name: String): GroupInfo? =
        if (MeshCore.getInstance().isAttachMesh()) MeshCore.getInstance().getCurrentMeshInfo().getGroupByName(name) else null

    fun existGroupByName(name: String): Boolean = getGroupByName(name) != null

    /**
     * A missing group, or a group with no members, gives false.
     */
    fun isGroupOnline(name: String): Boolean = getGroupByName(name)?.let { group -> MeshGroupHelper.getMemberList(group).any { !it.isOffline } } ?: false

    /** Adds a group with a new group address, below parentName when that group exists. */
    fun createGroup(name: String, parentName: String) {
        val meshInfo = MeshCore.getInstance().getCurrentMeshInfo()
        meshInfo.groups.add(GroupInfo().apply {
            this.name = name
            // Allocated before the add, so it counts only existing groups; for example, groups at
            // 0xC000 and 0xC002 give 0xC003.
            address = meshInfo.allocGroupAddress()
            // An unknown parentName gives 0, meaning no parent.
            parentAddress = meshInfo.getGroupByName(parentName)?.address ?: 0
        })
        MeshCore.getInstance().saveMesh()
    }

    /** Drops the group from the mesh file; its members keep their subscription. */
    fun deleteGroupByName(name: String) {
        val group = getGroupByName(name) ?: return
        val meshInfo = MeshCore.getInstance().getCurrentMeshInfo()
        meshInfo.groups.remove(group)
        // In Kotlin, remove on a MutableList<Int> removes the element equal to the address, not
        // the entry at that index.
        meshInfo.nodes.forEach { it.subList.remove(group.address) }
        MeshCore.getInstance().saveMesh()
    }

    /**
     * Resets the group's devices one by one (onReset after each), then drops the group: onResult(true),
     * or onResult(false) when a device does not answer. false when there is no such group.
     */
    fun deleteGroup(name: String, onReset: () -> Unit, onResult: (Boolean) -> Unit): Boolean {
        val group = getGroupByName(name) ?: return false
        // The next reset starts only inside the previous success callback, so devices are reset
        // strictly one after another.
        fun resetNext(members: List<String>) {
            if (members.isEmpty()) {
                deleteGroupByName(name)
                return onResult(true)
            }
            // A failure ends the chain: later members are not reset, and the group stays in the
            // mesh file.
            MeshDeviceHelper.resetDevice(members[0], failedCallback = { onResult(false) }, successCallback = {
                onReset()
                resetNext(members.drop(1))
            })
        }
        resetNext(MeshGroupHelper.getMemberList(group).map { it.name })
        // true only means the chain started, and the outcome arrives later through onResult. With
        // no members, the group is deleted and onResult(true) fires before this return.
        return true
    }

    override fun onInit(eventListener: EventListener<String>) {
    }

    override fun onRelease(eventListener: EventListener<String>) {
    }

    override fun onEvent(event: Event<String>) {
    }
}
