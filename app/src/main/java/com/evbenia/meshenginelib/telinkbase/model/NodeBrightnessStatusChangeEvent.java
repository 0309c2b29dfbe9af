/*
 * Event carrying a node's lightness report. The constructor fixes the sender, type and node, and
 * the chained setters fill present, target and remaining time before the event is dispatched. Any
 * value left unset reads as 0.
 */
package com.evbenia.meshenginelib.telinkbase.model;

import com.telink.ble.mesh.foundation.Event;

/**
 * A lightness status of a node: present and target lightness (0..65535) and the remaining time.
 */
public class NodeBrightnessStatusChangeEvent extends Event<String> {
    /**
     * Listeners match on this type string, so it has to be the type passed to the constructor.
     */
    public static final String EVENT_TYPE_BRIGHTNESS_STATUS_CHANGED = "com.evbenia.meshengine.EVENT_TYPE_BRIGHTNESS_STATUS_CHANGED";
    private final NodeInfo nodeInfo;
    private int presentLightness;
    private int targetLightness;
    private int remainingTime;

    public NodeBrightnessStatusChangeEvent(Object sender, String type, NodeInfo nodeInfo) {
        super(sender, type);
        this.nodeInfo = nodeInfo;
    }

    /**
     * Returns this, so the setters chain in one expression.
     */
    public NodeBrightnessStatusChangeEvent setLightness(int present, int target) {
        this.presentLightness = present;
        this.targetLightness = target;
        return this;
    }

    public NodeBrightnessStatusChangeEvent setRemainingTime(int remainingTime) {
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

    public int getRemainingTime() {
        return remainingTime;
    }
}
