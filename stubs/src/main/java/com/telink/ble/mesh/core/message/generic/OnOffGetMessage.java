// Stand-in for the Telink SIG-mesh SDK's OnOffGetMessage.
package com.telink.ble.mesh.core.message.generic;

import com.telink.ble.mesh.core.message.MeshMessage;

public class OnOffGetMessage extends MeshMessage {
    public OnOffGetMessage(int destinationAddress, int appKeyIndex, int rspMax) {
        init(destinationAddress, appKeyIndex, rspMax, 0x8201, 0x8204);
    }

    public static OnOffGetMessage getSimple(int address, int appKeyIndex, int rspMax) {
        return new OnOffGetMessage(address, appKeyIndex, rspMax);
    }
}
