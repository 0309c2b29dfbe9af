// Stands in for the Thincloud SDK's API holder (co.yonomi.thincloud.tcsdk.thincloud.ThincloudAPI): keeps the session token.
package co.yonomi.thincloud.tcsdk.thincloud;

public final class ThincloudAPI {
    private static final ThincloudAPI INSTANCE = new ThincloudAPI();
    private volatile String accessToken;

    public static ThincloudAPI getInstance() { return INSTANCE; }

    public APISpec getSpec() { return CloudStandIn.SPEC; }

    /** The token of the signed-in user: set by a successful login, or restored by the app. */
    public String accessToken() { return accessToken; }
    public void accessToken(String token) { accessToken = token; }
}
