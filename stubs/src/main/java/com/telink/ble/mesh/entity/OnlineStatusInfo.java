// Stand-in for the Telink SIG-mesh SDK's OnlineStatusInfo (one node of an online-status notification).
package com.telink.ble.mesh.entity;

public class OnlineStatusInfo {
    public int address;
    public byte sn;
    public byte[] status;
}
