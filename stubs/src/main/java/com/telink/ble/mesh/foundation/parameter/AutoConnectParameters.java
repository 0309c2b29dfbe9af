// Stand-in for the Telink SIG-mesh SDK's AutoConnectParameters.
package com.telink.ble.mesh.foundation.parameter;

public class AutoConnectParameters {
}
