// Stand-in for the Telink SIG-mesh SDK's NodeResetStatusMessage.
package com.telink.ble.mesh.core.message.config;

import com.telink.ble.mesh.core.message.StatusMessage;

public class NodeResetStatusMessage extends StatusMessage {
    public NodeResetStatusMessage() {
        super(0x804A);
    }
}
