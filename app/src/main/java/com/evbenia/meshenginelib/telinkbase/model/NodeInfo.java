/*
 * Serializable state of one provisioned node: addresses, keys, subscriptions and composition data,
 * plus the last known on/off, lum and temp. Online status has no field of its own: onOff equal to
 * ON_OFF_STATE_OFFLINE means offline, so setOnOff(-1) marks the node offline. Model lookups walk
 * the composition elements in order and map the element at index i to meshAddress + i.
 */
package com.evbenia.meshenginelib.telinkbase.model;

import com.telink.ble.mesh.entity.CompositionData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A provisioned node of the mesh. onOff is -1 while the node is offline; lum and temp are 0..100.
 */
public class NodeInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final int ON_OFF_STATE_OFFLINE = -1;

    public String name;
    /** primary element address */
    public int meshAddress;
    public byte[] deviceUUID;
    public byte[] deviceKey;
    public int elementCnt = 1;
    /** advertised name when provisioned */
    public String bleName;
    public int netKeyPhase;
    /** group addresses the node subscribes to */
    public List<Integer> subList = new ArrayList<>();
    public CompositionData compositionData;
    /** 1 once the composition data was read at binding */
    public int compositionDataStatus;
    /**
     * A new node starts offline until a status sets its on/off value.
     */
    private int onOff = ON_OFF_STATE_OFFLINE;
    public int lum;
    public int temp;

    public int getOnOff() {
        return onOff;
    }

    public void setOnOff(int onOff) {
        this.onOff = onOff;
    }

    public boolean isOffline() {
        return onOff == ON_OFF_STATE_OFFLINE;
    }

    /** The address of the element holding the SIG model, or -1. */
    public int getTargetEleAdr(int modelId) {
        // Without composition data, every SIG model counts as unsupported.
        if (compositionData == null || compositionData.elements == null) return -1;
        int offset = 0;
        for (CompositionData.Element element : compositionData.elements) {
            // For example, meshAddress 0x0010 with the model in the third element gives 0x0012;
            // the first matching element wins.
            if (element.sigModels != null && element.sigModels.contains(modelId)) return meshAddress + offset;
            offset++;
        }
        return -1;
    }

    public boolean supportSigModel(int modelId) {
        return getTargetEleAdr(modelId) != -1;
    }

    public boolean supportVendorModel() {
        if (compositionData == null || compositionData.elements == null) return false;
        for (CompositionData.Element element : compositionData.elements) {
            // true as soon as any element lists at least one vendor model.
            if (element.vendorModels != null && !element.vendorModels.isEmpty()) return true;
        }
        return false;
    }
}
