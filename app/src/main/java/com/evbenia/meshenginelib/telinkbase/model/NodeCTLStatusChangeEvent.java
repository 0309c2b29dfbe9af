/*
 * Event carrying a node's CTL report. The constructor fixes the sender, type and node, and the
 * chained setters fill lightness, temperature and remaining time. Any value not set reads as 0, so
 * a dispatcher that skips setTemp sends temperatures of 0.
 */
package com.evbenia.meshenginelib.telinkbase.model;

import com.telink.ble.mesh.foundation.Event;

/**
 * A CTL status of a node: present and target lightness and temperature and the remaining time.
 */
public class NodeCTLStatusChangeEvent extends Event<String> {
    /**
     * Listeners match on this type string, so it has to be the type passed to the constructor.
     */
    public static final String EVENT_TYPE_CTL_STATUS_CHANGED = "com.evbenia.meshengine.EVENT_TYPE_CTL_STATUS_CHANGED";
    private final NodeInfo nodeInfo;
    private int presentLightness;
    private int targetLightness;
    private int presentTemp;
    private int targetTemp;
    private int remainingTime;

    public NodeCTLStatusChangeEvent(Object sender, String type, NodeInfo nodeInfo) {
        super(sender, type);
        this.nodeInfo = nodeInfo;
    }

    /**
     * Present and target are always set together; no range is checked.
     */
    public NodeCTLStatusChangeEvent setLightness(int present, int target) {
        this.presentLightness = present;
        this.targetLightness = target;
        return this;
    }

    /**
     * Temperatures are stored exactly as given, without conversion or range check.
     */
    public NodeCTLStatusChangeEvent setTemp(int present, int target) {
        this.presentTemp = present;
        this.targetTemp = target;
        return this;
    }

    public NodeCTLStatusChangeEvent setRemainingTime(int remainingTime) {
        this.remainingTime = remainingTime;
        return this;
    }

    public NodeInfo getNodeInfo() {
        return nodeInfo;
    }

    public int getPresentLightness() {
        return presentLightness;
    }

    public int getTargetLightness() {
        return targetLightness;
    }

    public int getPresentTemp() {
        return presentTemp;
    }

    public int getTargetTemp() {
        return targetTemp;
    }

    public int getRemainingTime() {
        return remainingTime;
    }
}
