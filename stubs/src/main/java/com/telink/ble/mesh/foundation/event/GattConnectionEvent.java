// Stand-in for the Telink SIG-mesh SDK's GattConnectionEvent (startGattConnection result).
package com.telink.ble.mesh.foundation.event;

import com.telink.ble.mesh.foundation.Event;

public class GattConnectionEvent extends Event<String> {
    public static final String EVENT_TYPE_CONNECT_SUCCESS = "com.telink.sig.mesh.CONNECT_SUCCESS";
    public static final String EVENT_TYPE_CONNECT_FAIL = "com.telink.sig.mesh.CONNECT_FAIL";
    private final String desc;

    public GattConnectionEvent(Object sender, String type, String desc) {
        super(sender, type);
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
