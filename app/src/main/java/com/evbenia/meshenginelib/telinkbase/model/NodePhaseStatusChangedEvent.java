/*
 * Event reporting a phase change for a mesh node, built like the on/off event. The sender and type
 * go to the Telink mesh Event base, while a NodeInfo, an integer status and an integer phase are
 * kept for readers. It implements Parcelable, with a CREATOR that routes Parcel input to the
 * Parcel constructor.
 */
package com.evbenia.meshenginelib.telinkbase.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.telink.ble.mesh.foundation.Event;

public class NodePhaseStatusChangedEvent extends Event<String> implements Parcelable {


    public static final String EVENT_TYPE_NODE_PHASE_STATUS_CHANGED = "com.evbenia.meshengine.EVENT_TYPE_NODE_PHASE_STATUS_CHANGED";
    private NodeInfo nodeInfo;
    private int status;
    private int phase;

    public NodePhaseStatusChangedEvent(Object sender, String type, NodeInfo nodeInfo, int status, int phase) {
        super(sender, type);
        this.nodeInfo = nodeInfo;
        this.status = status;
        this.phase = phase;
    }

    protected NodePhaseStatusChangedEvent(Parcel in) {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NodePhaseStatusChangedEvent> CREATOR = new Creator<NodePhaseStatusChangedEvent>() {
        @Override
        public NodePhaseStatusChangedEvent createFromParcel(Parcel in) {
            return new NodePhaseStatusChangedEvent(in);
        }

        @Override
        public NodePhaseStatusChangedEvent[] newArray(int size) {
            return new NodePhaseStatusChangedEvent[size];
        }
    };

    public NodeInfo getNodeInfo() {
        return nodeInfo;
    }

    public int getStatus() {
        return status;
    }

    public int getPhase() {
        return phase;
    }

    /**
     * Reads the name straight from nodeInfo, so it throws NullPointerException when the event was
     * built with a null NodeInfo.
     */
    public String getNodeName() {
        return nodeInfo.name;
    }

    /**
     * Returns the same phase field as getPhase.
     */
    public int getNodePhase() {
        return phase;
    }
}
