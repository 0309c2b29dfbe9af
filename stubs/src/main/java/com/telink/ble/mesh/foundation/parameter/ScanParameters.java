// Stand-in for the Telink SIG-mesh SDK's ScanParameters (service filter, MAC filter, timeout, single mode).
package com.telink.ble.mesh.foundation.parameter;

import com.telink.ble.mesh.core.ble.UUIDInfo;

import java.util.UUID;

public class ScanParameters {
    private UUID serviceUuid;
    private String[] includeMacs;
    private long scanTimeout = 10 * 1000;
    private boolean single;

    public static ScanParameters getDefault(boolean provisioned, boolean single) {
        ScanParameters parameters = new ScanParameters();
        parameters.serviceUuid = provisioned ? UUIDInfo.SERVICE_PROXY : UUIDInfo.SERVICE_PROVISION;
        parameters.single = single;
        return parameters;
    }

    public void setScanTimeout(long timeout) {
        scanTimeout = timeout;
    }

    public void setIncludeMacs(String[] macs) {
        includeMacs = macs;
    }

    public void singleMode(boolean single) {
        this.single = single;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public String[] getIncludeMacs() {
        return includeMacs;
    }

    public long getScanTimeout() {
        return scanTimeout;
    }

    public boolean isSingleMode() {
        return single;
    }
}
