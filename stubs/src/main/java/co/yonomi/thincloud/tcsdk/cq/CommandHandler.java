// Stands in for the Thincloud SDK's command handler (co.yonomi.thincloud.tcsdk.cq): answers go to the cloud stand-in.
package co.yonomi.thincloud.tcsdk.cq;

import co.yonomi.thincloud.tcsdk.thincloud.CloudStandIn;
import co.yonomi.thincloud.tcsdk.thincloud.models.Command;

public abstract class CommandHandler {
    /** Called on the main thread for every command the cloud sends. */
    public abstract void onEventReceived(Command command);

    /** Sends the answered command (state and response) back to the cloud. */
    public void onEventProcessed(Command command) {
        CloudStandIn.processed(command);
    }
}
