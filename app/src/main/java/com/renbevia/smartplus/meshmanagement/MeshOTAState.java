/*
 * Firmware-update states whose number is the ordinal, so reordering the constants changes the
 * numbers callers receive.
 */
package com.renbevia.smartplus.meshmanagement;

/** States of a node's firmware update; read as getValue() and as value. */
public enum MeshOTAState {
    OTA_UPGRADE_STATUS_CONNECTED, OTA_UPGRADE_STATUS_DISCONNECTED, OTA_UPGRADE_STATUS_IN_PROGRESS, OTA_UPGRADE_STATUS_COMPLETED;

    public int getValue() {
        return ordinal();
    }
}
