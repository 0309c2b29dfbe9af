// Stand-in for the Telink SIG-mesh SDK's HslStatusMessage.
package com.telink.ble.mesh.core.message.lighting;

import com.telink.ble.mesh.core.message.StatusMessage;

public class HslStatusMessage extends StatusMessage {
    private final int lightness;
    private final int hue;
    private final int saturation;
    private final byte remainingTime;

    public HslStatusMessage(int lightness, int hue, int saturation, byte remainingTime) {
        super(0x8278);
        this.lightness = lightness;
        this.hue = hue;
        this.saturation = saturation;
        this.remainingTime = remainingTime;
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

    public byte getRemainingTime() {
        return remainingTime;
    }
}
