// Stand-in for the Telink SIG-mesh SDK's GattRequest (a GATT read/write on the connected node).
package com.telink.ble.mesh.core.ble;

import java.util.UUID;

public class GattRequest {
    public UUID serviceUUID;
    public UUID characteristicUUID;
    public UUID descriptorUUID;
    public RequestType type;
    public byte[] data;
    public Object tag;
    public Callback callback;

    public static GattRequest newInstance() {
        return new GattRequest();
    }

    public enum RequestType {
        READ, READ_DESCRIPTOR, WRITE, WRITE_NO_RESPONSE, WRITE_DESCRIPTOR, ENABLE_NOTIFY, DISABLE_NOTIFY
    }

    public interface Callback {
        void success(GattRequest request, Object obj);

        void error(GattRequest request, String errorMsg);

        boolean timeout(GattRequest request);
    }
}
