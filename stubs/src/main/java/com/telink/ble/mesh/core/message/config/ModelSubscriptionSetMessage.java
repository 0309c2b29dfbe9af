// Stand-in for the Telink SIG-mesh SDK's ModelSubscriptionSetMessage (add or delete a group address on a model).
package com.telink.ble.mesh.core.message.config;

import com.telink.ble.mesh.core.message.MeshMessage;

public class ModelSubscriptionSetMessage extends MeshMessage {
    public static final int MODE_ADD = 0;
    public static final int MODE_DELETE = 1;
    private final int mode;
    private final int elementAddress;
    private final int address;
    private final int modelIdentifier;
    private final boolean isSig;

    public ModelSubscriptionSetMessage(int destinationAddress, int mode, int elementAddress, int address, int modelId, boolean isSig) {
        // Params stay null here, since nothing encodes element, address and model id into bytes,
        // unlike Telink's message; only the fields carry the request.
        init(destinationAddress, 0, 1, mode == MODE_ADD ? 0x801B : 0x801C, 0x801F);
        accessType = AccessType.DEVICE;
        this.mode = mode;
        this.elementAddress = elementAddress;
        this.address = address;
        this.modelIdentifier = modelId;
        this.isSig = isSig;
    }

    public static ModelSubscriptionSetMessage getSimple(int destinationAddress, int mode, int elementAddress, int address, int modelId, boolean isSig) {
        return new ModelSubscriptionSetMessage(destinationAddress, mode, elementAddress, address, modelId, isSig);
    }

    public int getMode() {
        return mode;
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

    public boolean isSig() {
        return isSig;
    }
}
