// Stands in for the Thincloud SDK's access token model (co.yonomi.thincloud.tcsdk).
package co.yonomi.thincloud.tcsdk.thincloud.models;

public class AccessToken {
    private String accessToken;
    private Integer expiresIn;

    public String accessToken() { return accessToken; }
    public AccessToken accessToken(String v) { accessToken = v; return this; }
    public Integer expiresIn() { return expiresIn; }
    public AccessToken expiresIn(Integer v) { expiresIn = v; return this; }
}
