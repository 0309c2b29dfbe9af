// Stand-in for the Telink SIG-mesh SDK's GattOtaParameters (target node and firmware image).
package com.telink.ble.mesh.foundation.parameter;

import com.telink.ble.mesh.entity.ConnectionFilter;

public class GattOtaParameters {
    private final ConnectionFilter filter;
    private final byte[] firmware;

    public GattOtaParameters(ConnectionFilter filter, byte[] firmware) {
        this.filter = filter;
        this.firmware = firmware;
    }

    public ConnectionFilter getConnectionFilter() {
        return filter;
    }

    public byte[] getFirmware() {
        return firmware;
    }
}
