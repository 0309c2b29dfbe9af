// Stands in for the Thincloud SDK's command model (co.yonomi.thincloud.tcsdk).
package co.yonomi.thincloud.tcsdk.thincloud.models;

import com.google.gson.JsonObject;

public class Command {
    private String commandId, deviceId, name, state;
    private JsonObject request;
    private Response response;

    public String commandId() { return commandId; }
    public Command commandId(String v) { commandId = v; return this; }
    public String deviceId() { return deviceId; }
    public Command deviceId(String v) { deviceId = v; return this; }
    public String name() { return name; }
    public Command name(String v) { name = v; return this; }
    public String state() { return state; }
    public Command state(String v) { state = v; return this; }
    public JsonObject request() { return request; }
    public Command request(JsonObject v) { request = v; return this; }
    public Response response() { return response; }
    public Command response(Response v) { response = v; return this; }

    /** A reply to this command: same id, device and name, no response yet. */
    public Command respond() {
        return new Command().commandId(commandId).deviceId(deviceId).name(name).state(state);
    }

    public static class Response {
        private JsonObject result;

        public JsonObject result() { return result; }
        public Response result(JsonObject v) { result = v; return this; }
    }
}
