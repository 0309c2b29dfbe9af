// Stand-in for the Telink SIG-mesh SDK's NotificationMessage (a status message received from a node).
package com.telink.ble.mesh.core.message;

public class NotificationMessage {
    private final int src;
    private final int destination;
    private final StatusMessage statusMessage;

    public NotificationMessage(int src, int destination, StatusMessage statusMessage) {
        this.src = src;
        this.destination = destination;
        this.statusMessage = statusMessage;
    }

    public int getSrc() {
        return src;
    }

    public int getDestination() {
        return destination;
    }

    public int getOpcode() {
        return statusMessage.getOpcode();
    }

    public StatusMessage getStatusMessage() {
        return statusMessage;
    }
}
