// Stand-in for the Telink SIG-mesh SDK's CtlTemperatureGetMessage.
package com.telink.ble.mesh.core.message.lighting;

import com.telink.ble.mesh.core.message.MeshMessage;

public class CtlTemperatureGetMessage extends MeshMessage {
    public CtlTemperatureGetMessage(int destinationAddress, int appKeyIndex, int rspMax) {
        init(destinationAddress, appKeyIndex, rspMax, 0x8261, 0x8266);
    }

    public static CtlTemperatureGetMessage getSimple(int address, int appKeyIndex, int rspMax) {
        return new CtlTemperatureGetMessage(address, appKeyIndex, rspMax);
    }
}
