// Stands in for the Thincloud SDK's device model (co.yonomi.thincloud.tcsdk).
package co.yonomi.thincloud.tcsdk.thincloud.models;

import com.google.gson.JsonObject;

public class Device {
    private String deviceId, physicalId, devicetypeId, createdAt;
    private JsonObject custom;

    public String deviceId() { return deviceId; }
    public Device deviceId(String v) { deviceId = v; return this; }
    public String physicalId() { return physicalId; }
    public Device physicalId(String v) { physicalId = v; return this; }
    public String devicetypeId() { return devicetypeId; }
    public Device devicetypeId(String v) { devicetypeId = v; return this; }
    public JsonObject custom() { return custom; }
    public Device custom(JsonObject v) { custom = v; return this; }
    public String createdAt() { return createdAt; }
    public Device createdAt(String v) { createdAt = v; return this; }
}
