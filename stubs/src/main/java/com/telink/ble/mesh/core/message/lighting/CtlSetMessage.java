// Stand-in for the Telink SIG-mesh SDK's CtlSetMessage (acknowledged when ack is true).
package com.telink.ble.mesh.core.message.lighting;

import com.telink.ble.mesh.core.message.MeshMessage;

public class CtlSetMessage extends MeshMessage {
    private final int lightness;
    private final int temperature;
    private final int deltaUV;

    public CtlSetMessage(int destinationAddress, int appKeyIndex, int lightness, int temperature, int deltaUV, boolean ack, int rspMax) {
        init(destinationAddress, appKeyIndex, rspMax, ack ? 0x825E : 0x825F, ack ? 0x8260 : OPCODE_INVALID);
        this.lightness = lightness;
        this.temperature = temperature;
        this.deltaUV = deltaUV;
    }

    public static CtlSetMessage getSimple(int address, int appKeyIndex, int lightness, int temperature, int deltaUV, boolean ack, int rspMax) {
        return new CtlSetMessage(address, appKeyIndex, lightness, temperature, deltaUV, ack, rspMax);
    }

    public int getLightness() {
        return lightness;
    }

    public int getTemperature() {
        return temperature;
    }

    public int getDeltaUV() {
        return deltaUV;
    }
}
