// Stand-in for the Telink SIG-mesh SDK's HslGetMessage.
package com.telink.ble.mesh.core.message.lighting;

import com.telink.ble.mesh.core.message.MeshMessage;

public class HslGetMessage extends MeshMessage {
    public HslGetMessage(int destinationAddress, int appKeyIndex, int rspMax) {
        init(destinationAddress, appKeyIndex, rspMax, 0x826D, 0x8278);
    }

    public static HslGetMessage getSimple(int address, int appKeyIndex, int rspMax) {
        return new HslGetMessage(address, appKeyIndex, rspMax);
    }
}
