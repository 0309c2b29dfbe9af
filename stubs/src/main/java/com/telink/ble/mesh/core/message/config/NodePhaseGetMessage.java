// Stand-in for the vendor's phase get paired with NodePhaseStatusMessage (Config Key Refresh Phase Get, device key).
package com.telink.ble.mesh.core.message.config;

import com.telink.ble.mesh.core.message.MeshMessage;

public class NodePhaseGetMessage extends MeshMessage {
    public NodePhaseGetMessage(int destinationAddress) {
        // No NetKeyIndex parameter is set, although the mesh Key Refresh Phase Get carries one.
        init(destinationAddress, 0, 1, 0x8015, 0x8017);
        accessType = AccessType.DEVICE;
    }
}
