// Stand-in for the Telink SIG-mesh SDK's OnOffStatusMessage.
package com.telink.ble.mesh.core.message.generic;

import com.telink.ble.mesh.core.message.StatusMessage;

public class OnOffStatusMessage extends StatusMessage {
    private final byte presentOnOff;
    private final byte targetOnOff;
    private final byte remainingTime;

    public OnOffStatusMessage(byte presentOnOff, byte targetOnOff, byte remainingTime) {
        super(0x8204);
        this.presentOnOff = presentOnOff;
        this.targetOnOff = targetOnOff;
        this.remainingTime = remainingTime;
    }

    public byte getPresentOnOff() {
        return presentOnOff;
    }

    public byte getTargetOnOff() {
        return targetOnOff;
    }

    public byte getRemainingTime() {
        return remainingTime;
    }

    /** True while a transition runs (the message then carries target and remaining time). */
    public boolean isComplete() {
        return remainingTime != 0;
    }
}
