// Stand-in for the Telink SIG-mesh SDK's OnOffSetMessage (acknowledged when ack is true).
package com.telink.ble.mesh.core.message.generic;

import com.telink.ble.mesh.core.message.MeshMessage;

public class OnOffSetMessage extends MeshMessage {
    private final int onOff;

    /**
     * getParams gives null here, while the SDK's class encodes on/off with a transaction id.
     */
    public OnOffSetMessage(int destinationAddress, int appKeyIndex, int onOff, boolean ack, int rspMax) {
        init(destinationAddress, appKeyIndex, rspMax, ack ? 0x8202 : 0x8203, ack ? 0x8204 : OPCODE_INVALID);
        this.onOff = onOff;
    }

    public static OnOffSetMessage getSimple(int address, int appKeyIndex, int onOff, boolean ack, int rspMax) {
        return new OnOffSetMessage(address, appKeyIndex, onOff, ack, rspMax);
    }

    public int getOnOff() {
        return onOff;
    }
}
