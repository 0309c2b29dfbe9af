// Stand-in for the Telink SIG-mesh SDK's EventHandler (receives every MeshService event).
package com.telink.ble.mesh.foundation;

public interface EventHandler {
    void onEventHandle(Event<String> event);
}
