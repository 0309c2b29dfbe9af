// Stand-in for the Telink SIG-mesh SDK's ModelSubscriptionStatusMessage.
package com.telink.ble.mesh.core.message.config;

import com.telink.ble.mesh.core.message.StatusMessage;

public class ModelSubscriptionStatusMessage extends StatusMessage {
    private final int status;
    private final int elementAddress;
    private final int address;
    private final int modelIdentifier;

    public ModelSubscriptionStatusMessage(int status, int elementAddress, int address, int modelIdentifier) {
        super(0x801F);
        this.status = status;
        this.elementAddress = elementAddress;
        this.address = address;
        this.modelIdentifier = modelIdentifier;
    }

    public int getStatus() {
        return status;
    }

    public int getElementAddress() {
        return elementAddress;
    }

    public int getAddress() {
        return address;
    }

    public int getModelIdentifier() {
        return modelIdentifier;
    }
}
