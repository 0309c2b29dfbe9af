// Stand-in for the Telink SIG-mesh SDK's HslSetMessage (acknowledged when ack is true).
package com.telink.ble.mesh.core.message.lighting;

import com.telink.ble.mesh.core.message.MeshMessage;

public class HslSetMessage extends MeshMessage {
    private final int lightness;
    private final int hue;
    private final int saturation;

    public HslSetMessage(int destinationAddress, int appKeyIndex, int lightness, int hue, int saturation, boolean ack, int rspMax) {
        init(destinationAddress, appKeyIndex, rspMax, ack ? 0x8276 : 0x8277, ack ? 0x8278 : OPCODE_INVALID);
        this.lightness = lightness;
        this.hue = hue;
        this.saturation = saturation;
    }

    public static HslSetMessage getSimple(int address, int appKeyIndex, int lightness, int hue, int saturation, boolean ack, int rspMax) {
        return new HslSetMessage(address, appKeyIndex, lightness, hue, saturation, ack, rspMax);
    }

    public int getLightness() {
        return lightness;
    }

    public int getHue() {
        return hue;
    }

    public int getSaturation() {
        return saturation;
    }
}
