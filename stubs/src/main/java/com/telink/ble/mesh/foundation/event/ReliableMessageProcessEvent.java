// Stand-in for the Telink SIG-mesh SDK's ReliableMessageProcessEvent (a reliable message got its responses or timed out).
package com.telink.ble.mesh.foundation.event;

import com.telink.ble.mesh.foundation.Event;

public class ReliableMessageProcessEvent extends Event<String> {
    public static final String EVENT_TYPE_MSG_PROCESS_COMPLETE = "com.telink.sig.mesh.EVENT_TYPE_CMD_COMPLETE";
    private final boolean success;
    private final int opcode;
    private final int rspMax;
    private final int rspCount;
    private final String desc;

    public ReliableMessageProcessEvent(Object sender, String type, boolean success, int opcode, int rspMax, int rspCount, String desc) {
        super(sender, type);
        this.success = success;
        this.opcode = opcode;
        this.rspMax = rspMax;
        this.rspCount = rspCount;
        this.desc = desc;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getOpcode() {
        return opcode;
    }

    public int getRspMax() {
        return rspMax;
    }

    public int getRspCount() {
        return rspCount;
    }

    public String getDesc() {
        return desc;
    }
}
