/*
 * Holds one mesh network's keys, indices, counters, nodes and groups. createNewMesh creates it,
 * and FileSystem.writeAsObject persists it whole under its filename. Lookups scan nodes or groups
 * linearly and return the first match or null. allocGroupAddress hands out group addresses above
 * the highest one in use. convertToConfiguration copies keys, counters and each node's device key
 * into a MeshConfiguration. Field changes reach storage only when saveOrUpdate is called.
 */
package com.evbenia.meshenginelib.telinkbase.model;

import android.content.Context;
import android.util.SparseArray;

import com.telink.ble.mesh.foundation.MeshConfiguration;
import com.telink.ble.mesh.util.FileSystem;
import com.telink.ble.mesh.util.MeshUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A mesh network as kept on this phone: keys, addresses, nodes and groups. Stored by Java serialization
 * in filesDir/filename.
 */
public class MeshInfo implements Serializable {
    /**
     * Fixed, so stored files still deserialize after compatible class changes.
     */
    private static final long serialVersionUID = 1L;
    public static final int GROUP_ADDRESS_START = 0xC000;

    private String name;
    public String provisionerName;
    public String filename;
    public String uuid;
    public String provisionerUUID;
    public byte[] networkKey;
    public int netKeyIndex;
    public byte[] appKey;
    public int appKeyIndex;
    public int ivIndex;
    public int sequenceNumber;
    /** unicast address of this phone (the provisioner) */
    public int localAddress = 1;
    /** next free unicast address for a new node */
    public int provisionIndex = 2;
    public List<NodeInfo> nodes = new ArrayList<>();
    public List<GroupInfo> groups = new ArrayList<>();

    public static MeshInfo createNewMesh(Context context, String networkName, String provisionName) {
        MeshInfo meshInfo = new MeshInfo();
        meshInfo.name = networkName;
        meshInfo.provisionerName = provisionName;
        // Two independent random UUIDs: one identifies the network and names its file, the other
        // identifies the provisioner.
        meshInfo.uuid = UUID.randomUUID().toString();
        meshInfo.provisionerUUID = UUID.randomUUID().toString();
        // Derived from the mesh uuid, so each new mesh gets its own file.
        meshInfo.filename = "mesh_" + meshInfo.uuid + ".data";
        // Each key is 16 random bytes. Indices, ivIndex and sequenceNumber stay 0, and
        // localAddress and provisionIndex keep their field defaults.
        meshInfo.networkKey = MeshUtils.generateRandom(16);
        meshInfo.appKey = MeshUtils.generateRandom(16);
        return meshInfo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void saveOrUpdate(Context context) {
        // Serializes the whole object, including nodes and groups, under filename.
        FileSystem.writeAsObject(context, filename, this);
    }

    public NodeInfo getDeviceByMeshAddress(int meshAddress) {
        for (NodeInfo node : nodes) {
            if (node.meshAddress == meshAddress) return node;
        }
        return null;
    }

    public NodeInfo getDeviceByName(String name) {
        for (NodeInfo node : nodes) {
            // A null name argument throws NullPointerException, while nodes whose name is null
            // simply do not match.
            if (name.equals(node.name)) return node;
        }
        return null;
    }

    public GroupInfo getGroupByName(String name) {
        for (GroupInfo group : groups) {
            if (name.equals(group.name)) return group;
        }
        return null;
    }

    public int getOnlineCountInAll() {
        int count = 0;
        for (NodeInfo node : nodes) {
            // A node is online whenever its onOff is not the offline marker.
            if (!node.isOffline()) count++;
        }
        return count;
    }

    public int getDefaultAppKeyIndex() {
        return appKeyIndex;
    }

    /** A group address above all used ones. */
    public int allocGroupAddress() {
        // Starts at GROUP_ADDRESS_START and moves past every address at or above it. For example,
        // groups at 0xC000 and 0xC005 give 0xC006. Gaps below the highest address are not reused,
        // and with no groups the result is 0xC000.
        int address = GROUP_ADDRESS_START;
        for (GroupInfo group : groups) {
            if (group.address >= address) address = group.address + 1;
        }
        return address;
    }

    public MeshConfiguration convertToConfiguration() {
        MeshConfiguration configuration = new MeshConfiguration();
        configuration.netKeyIndex = netKeyIndex;
        configuration.networkKey = networkKey;
        configuration.appKeyMap = new SparseArray<>();
        // The map holds only the single app key under appKeyIndex.
        configuration.appKeyMap.put(appKeyIndex, appKey);
        configuration.ivIndex = ivIndex;
        configuration.sequenceNumber = sequenceNumber;
        configuration.localAddress = localAddress;
        configuration.deviceKeyMap = new SparseArray<>();
        for (NodeInfo node : nodes) {
            // Keyed by each node's primary address; two nodes with the same address leave only the
            // later device key.
            configuration.deviceKeyMap.put(node.meshAddress, node.deviceKey);
        }
        return configuration;
    }

    @Override
    public String toString() {
        return "MeshInfo{name=" + name + ", nodes=" + nodes.size() + ", groups=" + groups.size()
                + ", ivIndex=" + ivIndex + ", sequenceNumber=" + sequenceNumber + ", localAddress=" + localAddress + "}";
    }
}
