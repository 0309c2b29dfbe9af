// Stand-in for the Telink SIG-mesh SDK's LightnessGetMessage.
package com.telink.ble.mesh.core.message.lighting;

import com.telink.ble.mesh.core.message.MeshMessage;

public class LightnessGetMessage extends MeshMessage {
    public LightnessGetMessage(int destinationAddress, int appKeyIndex, int rspMax) {
        init(destinationAddress, appKeyIndex, rspMax, 0x824B, 0x824E);
    }

    public static LightnessGetMessage getSimple(int address, int appKeyIndex, int rspMax) {
        return new LightnessGetMessage(address, appKeyIndex, rspMax);
    }
}
