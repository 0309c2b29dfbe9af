// Stand-in for the Telink SIG-mesh SDK's Event (base of every SDK and app event).
package com.telink.ble.mesh.foundation;

public class Event<T> {
    protected Object sender;
    protected T type;

    public Event() {
    }

    public Event(Object sender, T type) {
        this.sender = sender;
        this.type = type;
    }

    public Object getSender() {
        return sender;
    }

    public T getType() {
        return type;
    }
}
