// Stands in for the Thincloud SDK entry point (co.yonomi.thincloud.tcsdk.ThincloudSDK).
package co.yonomi.thincloud.tcsdk;

import co.yonomi.thincloud.tcsdk.cq.CommandHandler;
import co.yonomi.thincloud.tcsdk.thincloud.CloudStandIn;
import co.yonomi.thincloud.tcsdk.thincloud.ThincloudAPI;
import co.yonomi.thincloud.tcsdk.thincloud.exceptions.ThincloudException;

public final class ThincloudSDK {
    private static volatile CommandHandler handler;

    private ThincloudSDK() {}

    /** Registers the handler that receives the cloud's commands; queued commands are delivered now. */
    public static void setHandler(CommandHandler h) {
        handler = h;
        CloudStandIn.deliver();
    }

    public static CommandHandler getHandler() { return handler; }

    /** Ends the session: the access token is revoked in the cloud and forgotten here. */
    public static void logout() throws ThincloudException {
        String token = ThincloudAPI.getInstance().accessToken();
        if (token == null) throw new ThincloudException("No user is logged in");
        CloudStandIn.revoke(token);
        ThincloudAPI.getInstance().accessToken(null);
    }
}
