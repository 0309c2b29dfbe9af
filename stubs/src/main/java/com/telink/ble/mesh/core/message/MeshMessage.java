// Stand-in for the Telink SIG-mesh SDK's MeshMessage (an access message with destination, key and expected responses).
package com.telink.ble.mesh.core.message;

public class MeshMessage {
    public static final int OPCODE_INVALID = -1;

    public enum AccessType {APPLICATION, DEVICE}

    protected int opcode;
    protected byte[] params;
    protected int destinationAddress;
    protected int appKeyIndex;
    protected int responseOpcode = OPCODE_INVALID;
    protected int responseMax;
    protected int retryCnt = 2;
    protected int ttl = 10;
    protected AccessType accessType = AccessType.APPLICATION;

    public int getOpcode() { return opcode; }

    public void setOpcode(int opcode) { this.opcode = opcode; }

    public byte[] getParams() { return params; }

    public void setParams(byte[] params) { this.params = params; }

    public int getDestinationAddress() { return destinationAddress; }

    public void setDestinationAddress(int destinationAddress) { this.destinationAddress = destinationAddress; }

    public int getAppKeyIndex() { return appKeyIndex; }

    public void setAppKeyIndex(int appKeyIndex) { this.appKeyIndex = appKeyIndex; }

    public int getResponseOpcode() { return responseOpcode; }

    public void setResponseOpcode(int responseOpcode) { this.responseOpcode = responseOpcode; }

    public int getResponseMax() { return responseMax; }

    public void setResponseMax(int responseMax) { this.responseMax = responseMax; }

    public int getRetryCnt() { return retryCnt; }

    public void setRetryCnt(int retryCnt) { this.retryCnt = retryCnt; }

    public int getTtl() { return ttl; }

    public void setTtl(int ttl) { this.ttl = ttl; }

    public AccessType getAccessType() { return accessType; }

    public boolean isReliable() { return responseOpcode != OPCODE_INVALID; }

    /** Sets the fields every message class shares. */
    protected void init(int destinationAddress, int appKeyIndex, int rspMax, int opcode, int responseOpcode) {
        this.destinationAddress = destinationAddress;
        this.appKeyIndex = appKeyIndex;
        this.responseMax = rspMax;
        this.opcode = opcode;
        this.responseOpcode = responseOpcode;
    }
}
