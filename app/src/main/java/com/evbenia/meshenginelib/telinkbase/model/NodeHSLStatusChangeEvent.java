/*
 * Event carrying a node's HSL report. The constructor fixes the sender, type and node, and a
 * single setter fills hue, saturation, lightness and remaining time together. If setHSL is never
 * called, all four read as 0.
 */
package com.evbenia.meshenginelib.telinkbase.model;

import com.telink.ble.mesh.foundation.Event;

/**
 * An HSL status of a node: hue, saturation and lightness (0..65535) and the remaining time.
 */
public class NodeHSLStatusChangeEvent extends Event<String> {
    public static final String EVENT_TYPE_HSL_STATUS_CHANGED = "com.evbenia.meshengine.EVENT_TYPE_HSL_STATUS_CHANGED";
    private final NodeInfo nodeInfo;
    private int hue;
    private int saturation;
    private int lightness;
    private int remainingTime;

    public NodeHSLStatusChangeEvent(Object sender, String type, NodeInfo nodeInfo) {
        super(sender, type);
        this.nodeInfo = nodeInfo;
    }

    /**
     * Sets all four values in one call and returns this for chaining.
     */
    public NodeHSLStatusChangeEvent setHSL(int hue, int saturation, int lightness, int remainingTime) {
        this.hue = hue;
        this.saturation = saturation;
        this.lightness = lightness;
        this.remainingTime = remainingTime;
        return this;
    }

    public NodeInfo getNodeInfo() {
        return nodeInfo;
    }

    public int getHue() {
        return hue;
    }

    public int getSaturation() {
        return saturation;
    }

    public int getLightness() {
        return lightness;
    }

    public int getRemainingTime() {
        return remainingTime;
    }
}
