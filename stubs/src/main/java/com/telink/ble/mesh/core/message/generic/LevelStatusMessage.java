// Stand-in for the Telink SIG-mesh SDK's LevelStatusMessage.
package com.telink.ble.mesh.core.message.generic;

import com.telink.ble.mesh.core.message.StatusMessage;

public class LevelStatusMessage extends StatusMessage {
    private final int presentLevel;
    private final int targetLevel;
    private final byte remainingTime;

    public LevelStatusMessage(int presentLevel, int targetLevel, byte remainingTime) {
        super(0x8208);
        this.presentLevel = presentLevel;
        this.targetLevel = targetLevel;
        this.remainingTime = remainingTime;
    }

    public int getPresentLevel() {
        return presentLevel;
    }

    public int getTargetLevel() {
        return targetLevel;
    }

    public byte getRemainingTime() {
        return remainingTime;
    }

    /** True while a transition runs (the message then carries target and remaining time). */
    public boolean isComplete() {
        return remainingTime != 0;
    }
}
