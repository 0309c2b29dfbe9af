// Stands in for the Thincloud SDK's exception (co.yonomi.thincloud.tcsdk).
package co.yonomi.thincloud.tcsdk.thincloud.exceptions;

public class ThincloudException extends Exception {
    public ThincloudException(String message) { super(message); }
}
