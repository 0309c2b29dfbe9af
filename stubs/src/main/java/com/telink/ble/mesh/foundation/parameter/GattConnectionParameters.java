// Stand-in for the Telink SIG-mesh SDK's GattConnectionParameters.
package com.telink.ble.mesh.foundation.parameter;

import com.telink.ble.mesh.entity.ConnectionFilter;

public class GattConnectionParameters {
    private final ConnectionFilter connectionFilter;

    public GattConnectionParameters(ConnectionFilter connectionFilter) {
        this.connectionFilter = connectionFilter;
    }

    public ConnectionFilter getConnectionFilter() {
        return connectionFilter;
    }
}
