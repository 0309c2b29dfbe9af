// Stand-in for the Telink SIG-mesh SDK's EventListener.
package com.telink.ble.mesh.foundation;

public interface EventListener<T> {
    void performed(Event<T> event);
}
