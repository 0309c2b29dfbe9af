// Stand-in for the Telink SIG-mesh SDK's CtlTemperatureStatusMessage.
package com.telink.ble.mesh.core.message.lighting;

import com.telink.ble.mesh.core.message.StatusMessage;

public class CtlTemperatureStatusMessage extends StatusMessage {
    private final int presentTemperature;
    private final int presentDeltaUV;
    private final int targetTemperature;
    private final int targetDeltaUV;
    private final byte remainingTime;

    public CtlTemperatureStatusMessage(int presentTemperature, int presentDeltaUV, int targetTemperature, int targetDeltaUV, byte remainingTime) {
        super(0x8266);
        this.presentTemperature = presentTemperature;
        this.presentDeltaUV = presentDeltaUV;
        this.targetTemperature = targetTemperature;
        this.targetDeltaUV = targetDeltaUV;
        this.remainingTime = remainingTime;
    }

    public int getPresentTemperature() {
        return presentTemperature;
    }

    public int getPresentDeltaUV() {
        return presentDeltaUV;
    }

    public int getTargetTemperature() {
        return targetTemperature;
    }

    public int getTargetDeltaUV() {
        return targetDeltaUV;
    }

    public byte getRemainingTime() {
        return remainingTime;
    }

    /** True while a transition runs (the message then carries target and remaining time). */
    public boolean isComplete() {
        return remainingTime != 0;
    }
}
