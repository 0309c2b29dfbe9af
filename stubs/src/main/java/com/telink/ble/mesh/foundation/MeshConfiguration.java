// Stand-in for the Telink SIG-mesh SDK's MeshConfiguration (network keys and addresses handed to MeshService).
package com.telink.ble.mesh.foundation;

import android.util.SparseArray;

public class MeshConfiguration {
    public int netKeyIndex;
    public byte[] networkKey;
    public SparseArray<byte[]> appKeyMap = new SparseArray<>();
    public int ivIndex;
    public int sequenceNumber;
    public int localAddress;
    public SparseArray<byte[]> deviceKeyMap = new SparseArray<>();
}
