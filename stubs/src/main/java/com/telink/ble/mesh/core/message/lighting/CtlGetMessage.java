// Stand-in for the Telink SIG-mesh SDK's CtlGetMessage.
package com.telink.ble.mesh.core.message.lighting;

import com.telink.ble.mesh.core.message.MeshMessage;

public class CtlGetMessage extends MeshMessage {
    public CtlGetMessage(int destinationAddress, int appKeyIndex, int rspMax) {
        init(destinationAddress, appKeyIndex, rspMax, 0x825D, 0x8260);
    }

    public static CtlGetMessage getSimple(int address, int appKeyIndex, int rspMax) {
        return new CtlGetMessage(address, appKeyIndex, rspMax);
    }
}
