/*
 * Event that carries only the node whose stored state changed; listeners read the new values from
 * that NodeInfo itself.
 */
package com.evbenia.meshenginelib.telinkbase.model;

import com.telink.ble.mesh.foundation.Event;

/**
 * Sent when the stored on/off, lum or temp of a node changed.
 */
public class NodeStatusChangedEvent extends Event<String> {
    public static final String EVENT_TYPE_NODE_STATUS_CHANGED = "com.telink.ble.mesh.EVENT_TYPE_NODE_STATUS_CHANGED";
    private final NodeInfo nodeInfo;

    public NodeStatusChangedEvent(Object sender, String type, NodeInfo nodeInfo) {
        super(sender, type);
        this.nodeInfo = nodeInfo;
    }

    public NodeInfo getNodeInfo() {
        return nodeInfo;
    }
}
