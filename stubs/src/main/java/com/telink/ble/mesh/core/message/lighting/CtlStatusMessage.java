// Stand-in for the Telink SIG-mesh SDK's CtlStatusMessage.
package com.telink.ble.mesh.core.message.lighting;

import com.telink.ble.mesh.core.message.StatusMessage;

public class CtlStatusMessage extends StatusMessage {
    private final int presentLightness;
    private final int presentTemperature;
    private final int targetLightness;
    private final int targetTemperature;
    private final byte remainingTime;

    public CtlStatusMessage(int presentLightness, int presentTemperature, int targetLightness, int targetTemperature, byte remainingTime) {
        super(0x8260);
        this.presentLightness = presentLightness;
        this.presentTemperature = presentTemperature;
        this.targetLightness = targetLightness;
        this.targetTemperature = targetTemperature;
        this.remainingTime = remainingTime;
    }

    public int getPresentLightness() {
        return presentLightness;
    }

    public int getPresentTemperature() {
        return presentTemperature;
    }

    public int getTargetLightness() {
        return targetLightness;
    }

    public int getTargetTemperature() {
        return targetTemperature;
    }

    public byte getRemainingTime() {
        return remainingTime;
    }

    /** True while a transition runs (the message then carries target and remaining time). */
    public boolean isComplete() {
        return remainingTime != 0;
    }
}
