// Stand-in for the Telink SIG-mesh SDK's NodeResetMessage (device key; the node leaves the network).
package com.telink.ble.mesh.core.message.config;

import com.telink.ble.mesh.core.message.MeshMessage;

public class NodeResetMessage extends MeshMessage {
    public NodeResetMessage(int destinationAddress) {
        init(destinationAddress, 0, 1, 0x8049, 0x804A);
        accessType = AccessType.DEVICE;
    }
}
