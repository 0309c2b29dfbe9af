// Stand-in for the Telink SIG-mesh SDK's LightnessSetMessage (acknowledged when ack is true).
package com.telink.ble.mesh.core.message.lighting;

import com.telink.ble.mesh.core.message.MeshMessage;

public class LightnessSetMessage extends MeshMessage {
    private final int lightness;

    public LightnessSetMessage(int destinationAddress, int appKeyIndex, int lightness, boolean ack, int rspMax) {
        init(destinationAddress, appKeyIndex, rspMax, ack ? 0x824C : 0x824D, ack ? 0x824E : OPCODE_INVALID);
        this.lightness = lightness;
    }

    public static LightnessSetMessage getSimple(int address, int appKeyIndex, int lightness, boolean ack, int rspMax) {
        return new LightnessSetMessage(address, appKeyIndex, lightness, ack, rspMax);
    }

    public int getLightness() {
        return lightness;
    }
}
