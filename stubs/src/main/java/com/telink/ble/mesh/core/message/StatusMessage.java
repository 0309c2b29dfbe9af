// Stand-in for the Telink SIG-mesh SDK's StatusMessage (base of the status messages nodes answer with).
package com.telink.ble.mesh.core.message;

public abstract class StatusMessage {
    private final int opcode;

    protected StatusMessage(int opcode) {
        this.opcode = opcode;
    }

    public int getOpcode() {
        return opcode;
    }
}
