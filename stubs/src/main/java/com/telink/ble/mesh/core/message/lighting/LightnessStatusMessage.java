// Stand-in for the Telink SIG-mesh SDK's LightnessStatusMessage.
package com.telink.ble.mesh.core.message.lighting;

import com.telink.ble.mesh.core.message.StatusMessage;

public class LightnessStatusMessage extends StatusMessage {
    private final int presentLightness;
    private final int targetLightness;
    private final byte remainingTime;

    public LightnessStatusMessage(int presentLightness, int targetLightness, byte remainingTime) {
        super(0x824E);
        this.presentLightness = presentLightness;
        this.targetLightness = targetLightness;
        this.remainingTime = remainingTime;
    }

    public int getPresentLightness() {
        return presentLightness;
    }

    public int getTargetLightness() {
        return targetLightness;
    }

    public byte getRemainingTime() {
        return remainingTime;
    }

    /** True while a transition runs (the message then carries target and remaining time). */
    public boolean isComplete() {
        return remainingTime != 0;
    }
}
