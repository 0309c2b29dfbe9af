// Stand-in for the vendor's NodePhaseStatusMessage added to the Telink SIG-mesh SDK (key refresh phase of a node).
package com.telink.ble.mesh.core.message.config;

import com.telink.ble.mesh.core.message.StatusMessage;

public class NodePhaseStatusMessage extends StatusMessage {
    private final int status;
    private final int phase;

    public NodePhaseStatusMessage(int status, int phase) {
        super(0x8017);
        this.status = status;
        this.phase = phase;
    }

    public int getStatus() {
        return status;
    }

    public int getPhase() {
        return phase;
    }
}
