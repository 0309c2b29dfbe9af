// Stand-in for the Telink SIG-mesh SDK's CtlTemperatureSetMessage (acknowledged when ack is true).
package com.telink.ble.mesh.core.message.lighting;

import com.telink.ble.mesh.core.message.MeshMessage;

public class CtlTemperatureSetMessage extends MeshMessage {
    private final int temperature;
    private final int deltaUV;

    public CtlTemperatureSetMessage(int destinationAddress, int appKeyIndex, int temperature, int deltaUV, boolean ack, int rspMax) {
        init(destinationAddress, appKeyIndex, rspMax, ack ? 0x8264 : 0x8265, ack ? 0x8266 : OPCODE_INVALID);
        this.temperature = temperature;
        this.deltaUV = deltaUV;
    }

    public static CtlTemperatureSetMessage getSimple(int address, int appKeyIndex, int temperature, int deltaUV, boolean ack, int rspMax) {
        return new CtlTemperatureSetMessage(address, appKeyIndex, temperature, deltaUV, ack, rspMax);
    }

    public int getTemperature() {
        return temperature;
    }

    public int getDeltaUV() {
        return deltaUV;
    }
}
