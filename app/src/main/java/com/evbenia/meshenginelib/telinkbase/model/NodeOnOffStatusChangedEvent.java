/*
 * Event reporting an on/off status change for a mesh node. The constructor hands the sender and
 * type to the Telink mesh Event base and keeps a NodeInfo and an integer status, which readers get
 * back through getNodeInfo and getStatus. It also implements Parcelable, with a CREATOR that
 * routes Parcel input to the Parcel constructor.
 */
package com.evbenia.meshenginelib.telinkbase.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.telink.ble.mesh.foundation.Event;

public class NodeOnOffStatusChangedEvent extends Event<String> implements Parcelable {


    public static final String EVENT_TYPE_ON_OFF_STATUS_CHANGED = "com.evbenia.meshengine.EVENT_TYPE_ON_OFF_STATUS_CHANGED";

    private NodeInfo nodeInfo;

    private int status;

    /**
     * The type argument goes to the base class as given, and nothing here forces it to equal
     * EVENT_TYPE_ON_OFF_STATUS_CHANGED.
     */
    public NodeOnOffStatusChangedEvent(Object sender, String type, NodeInfo nodeInfo, int status) {
        super(sender, type);
        this.nodeInfo = nodeInfo;
        this.status = status;
    }

    protected NodeOnOffStatusChangedEvent(Parcel in) {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NodeOnOffStatusChangedEvent> CREATOR = new Creator<NodeOnOffStatusChangedEvent>() {
        @Override
        public NodeOnOffStatusChangedEvent createFromParcel(Parcel in) {
            return new NodeOnOffStatusChangedEvent(in);
        }

        @Override
        public NodeOnOffStatusChangedEvent[] newArray(int size) {
            return new NodeOnOffStatusChangedEvent[size];
        }
    };

    public NodeInfo getNodeInfo() {
        return nodeInfo;
    }

    public int getStatus() {
        return status;
    }

}
