// Stands in for the Thincloud cloud service: users, codes, tokens, devices, files and the command queue, in process.
package co.yonomi.thincloud.tcsdk.thincloud;

import android.os.Handler;
import android.os.Looper;
import co.yonomi.thincloud.tcsdk.ThincloudSDK;
import co.yonomi.thincloud.tcsdk.cq.CommandHandler;
import co.yonomi.thincloud.tcsdk.thincloud.models.AccessToken;
import co.yonomi.thincloud.tcsdk.thincloud.models.Command;
import co.yonomi.thincloud.tcsdk.thincloud.models.Device;
import co.yonomi.thincloud.tcsdk.thincloud.models.User;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class CloudStandIn implements APISpec {
    static final CloudStandIn SPEC = new CloudStandIn();
    private static final Gson GSON = new Gson();
    private static final MediaType JSON = MediaType.parse("application/json");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int MAX_FAILURES = 5;

    private static final class Account {
        String password, code, resetCode, lastCode;
        boolean verified;
        int failures;
        final User user = new User();
        final Map<String, Device> devices = new LinkedHashMap<>();
        final Map<String, String> files = new HashMap<>();
    }

    private static final Map<String, Account> accounts = new LinkedHashMap<>();   // by lower-case email
    private static final Map<String, String> tokens = new HashMap<>();            // token -> userId
    private static final List<Command> pending = new ArrayList<>();
    private static final Map<String, Command> answers = new HashMap<>();

    private CloudStandIn() {}

    // ---- test-facing calls ----

    public static synchronized void reset() {
        accounts.clear(); tokens.clear(); pending.clear(); answers.clear();
        ThincloudAPI.getInstance().accessToken(null);
    }

    /** Adds a verified user; returns its userId. */
    public static synchronized String addUser(String email, String password) {
        Account a = newAccount(email, password);
        a.verified = true;
        return a.user.userId();
    }

    /** The last verification or reset code sent to this email, or null. */
    public static synchronized String lastCode(String email) {
        Account a = accounts.get(key(email));
        return a == null ? null : a.lastCode;
    }

    public static synchronized User user(String email) {
        Account a = accounts.get(key(email));
        return a == null ? null : copy(a.user, User.class);
    }

    public static synchronized List<Device> devices(String email) {
        Account a = accounts.get(key(email));
        List<Device> list = new ArrayList<>();
        if (a != null) for (Device d : a.devices.values()) list.add(copy(d, Device.class));
        return list;
    }

    public static synchronized String file(String email, String name) {
        Account a = accounts.get(key(email));
        return a == null ? null : a.files.get(name);
    }

    /** Queues a PENDING command for a known cloud device; it reaches the registered handler on the main thread. */
    public static synchronized String sendCommand(String deviceId, String name, JsonObject request) {
        if (findDevice(deviceId) == null) throw new IllegalArgumentException("Unknown device " + deviceId);
        return enqueue(newCommand(deviceId, name, request.deepCopy()));
    }

    /** Queues a "batch_command" whose "commands" each carry {@code name} with request {"data": data}. */
    public static synchronized String sendBatch(String name, JsonObject data, String... deviceIds) {
        JsonArray commands = new JsonArray();
        for (String id : deviceIds) {
            if (findDevice(id) == null) throw new IllegalArgumentException("Unknown device " + id);
            JsonObject request = new JsonObject();
            request.add("data", data.deepCopy());
            commands.add(GSON.toJsonTree(newCommand(id, name, request)));
        }
        JsonObject request = new JsonObject();
        request.add("commands", commands);
        return enqueue(newCommand(null, "batch_command", request));
    }

    /** The answer the handler sent for this command (state and response), or null. */
    public static synchronized Command answer(String commandId) {
        Command c = answers.get(commandId);
        return c == null ? null : copy(c, Command.class);
    }

    // ---- called by the SDK ----

    public static synchronized void deliver() {
        CommandHandler h = ThincloudSDK.getHandler();
        if (h == null || pending.isEmpty()) return;
        Handler main = new Handler(Looper.getMainLooper());
        for (Command c : pending) main.post(() -> h.onEventReceived(c));
        pending.clear();
    }

    public static synchronized void processed(Command command) {
        if (command != null && command.commandId() != null) answers.put(command.commandId(), copy(command, Command.class));
    }

    public static synchronized void revoke(String token) { tokens.remove(token); }

    // ---- the service behind APISpec ----

    @Override public Call<User> createUser(String email, String password) {
        return call("users", () -> {
            if (accounts.containsKey(key(email))) return error(400, "UsernameExistsException", "An account with the given email already exists.");
            Account a = newAccount(email, password);
            sendCode(a, false);
            return Response.success(copy(a.user, User.class));
        });
    }

    @Override public Call<Void> verifyUser(String email, String code) {
        return call("users/verify", () -> {
            Account a = accounts.get(key(email));
            if (a == null) return error(401, "UserNotFoundException", "User does not exist.");
            if (a.code == null || !a.code.equals(code)) return error(400, "CodeMismatchException", "Invalid verification code provided, please try again.");
            a.verified = true;
            a.code = null;
            return Response.success(204, null);
        });
    }

    @Override public Call<Void> resendCode(String email) {
        return call("users/resend", () -> {
            Account a = accounts.get(key(email));
            if (a == null) return error(400, "UserNotFoundException", "Username/client id combination not found.");
            if (a.verified) return error(400, "InvalidParameterException", "User is already confirmed.");
            sendCode(a, false);
            return Response.success(200, null);
        });
    }

    @Override public Call<AccessToken> login(String email, String password) {
        return call("oauth/tokens", () -> {
            Account a = accounts.get(key(email));
            if (a == null) return error(400, "NotAuthorizedException", "Incorrect username or password.");
            if (!a.password.equals(password)) {
                return error(400, "NotAuthorizedException", ++a.failures > MAX_FAILURES ? "Password attempts exceeded" : "Incorrect username or password.");
            }
            if (!a.verified) return error(400, "UserNotConfirmedException", "User is not confirmed.");
            a.failures = 0;
            String token = UUID.randomUUID().toString();
            tokens.put(token, a.user.userId());
            ThincloudAPI.getInstance().accessToken(token);
            return Response.success(new AccessToken().accessToken(token).expiresIn(3600));
        });
    }

    @Override public Call<Void> forgotPassword(String email) {
        return call("users/forgot", () -> {
            Account a = accounts.get(key(email));
            if (a == null) return error(400, "UserNotFoundException", "Username/client id combination not found.");
            if (!a.verified) return error(400, "InvalidParameterException", "Cannot reset password for the user as there is no registered/verified email or phone_number");
            sendCode(a, true);
            return Response.success(200, null);
        });
    }

    @Override public Call<Void> resetPassword(String email, String password, String code) {
        return call("users/reset", () -> {
            Account a = accounts.get(key(email));
            if (a == null) return error(401, "UserNotFoundException", "User does not exist.");
            if (a.resetCode == null || !a.resetCode.equals(code)) return error(400, "CodeMismatchException", "Invalid verification code provided, please try again.");
            a.password = password;
            a.resetCode = null;
            a.failures = 0;
            return Response.success(204, null);
        });
    }

    @Override public Call<User> getSelf() {
        return call("users/@me", () -> withMe(a -> Response.success(copy(a.user, User.class))));
    }

    @Override public Call<User> updateUser(String userId, User user) {
        return call("users/" + userId, () -> withMe(a -> {
            if (!a.user.userId().equals(userId)) return error(403, "AccessDeniedException", "Not allowed to change another user.");
            if (user.name() != null) a.user.name(user.name());
            User.Custom c = user.custom();
            if (c != null && c.networkJsonVersion() != null) a.user.custom().networkJsonVersion(c.networkJsonVersion());
            if (c != null && c.networkJsonName() != null) a.user.custom().networkJsonName(c.networkJsonName());
            return Response.success(copy(a.user, User.class));
        }));
    }

    @Override public Call<Void> deleteUser(String userId) {
        return call("users/" + userId, () -> withMe(a -> {
            if (!a.user.userId().equals(userId)) return error(403, "AccessDeniedException", "Not allowed to delete another user.");
            accounts.remove(key(a.user.email()));
            return Response.success(204, null);
        }));
    }

    @Override public Call<List<Device>> getDevices() {
        return call("devices", () -> withMe(a -> {
            List<Device> list = new ArrayList<>();
            for (Device d : a.devices.values()) list.add(copy(d, Device.class));
            return Response.success(list);
        }));
    }

    @Override public Call<Device> createDevice(Device device) {
        return call("devices", () -> withMe(a -> {
            Device d = copy(device, Device.class).deviceId(UUID.randomUUID().toString()).createdAt(now());
            if (d.custom() == null) d.custom(new JsonObject());
            a.devices.put(d.deviceId(), d);
            return Response.success(201, copy(d, Device.class));
        }));
    }

    @Override public Call<Device> updateDevice(String deviceId, Device device) {
        return call("devices/" + deviceId, () -> withMe(a -> {
            Device d = a.devices.get(deviceId);
            if (d == null) return error(404, "ResourceNotFoundException", "Device not found.");
            if (device.physicalId() != null) d.physicalId(device.physicalId());
            if (device.devicetypeId() != null) d.devicetypeId(device.devicetypeId());
            if (device.custom() != null) device.custom().entrySet().forEach(e -> d.custom().add(e.getKey(), e.getValue().deepCopy()));
            return Response.success(copy(d, Device.class));
        }));
    }

    @Override public Call<Void> deleteDevice(String deviceId) {
        return call("devices/" + deviceId, () -> withMe(a -> a.devices.remove(deviceId) == null
                ? error(404, "ResourceNotFoundException", "Device not found.") : Response.success(204, null)));
    }

    @Override public Call<ResponseBody> getFile(String name) {
        return call("users/@me/files/" + name, () -> withMe(a -> {
            String content = a.files.get(name);
            return content == null ? error(404, "NoSuchKey", "The specified key does not exist.") : Response.success(ResponseBody.create(JSON, content));
        }));
    }

    @Override public Call<Void> putFile(String name, String content) {
        return call("users/@me/files/" + name, () -> withMe(a -> {
            a.files.put(name, content);
            return Response.success(204, null);
        }));
    }

    // ---- helpers ----

    private static String key(String email) { return email == null ? "" : email.trim().toLowerCase(Locale.ROOT); }

    private static Account newAccount(String email, String password) {
        Account a = new Account();
        a.password = password;
        a.user.userId(UUID.randomUUID().toString()).email(email.trim());
        accounts.put(key(email), a);
        return a;
    }

    private static void sendCode(Account a, boolean reset) {
        a.lastCode = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
        if (reset) a.resetCode = a.lastCode; else a.code = a.lastCode;
        System.out.println("CloudStandIn: " + (reset ? "password reset" : "verification") + " code for " + a.user.email() + " is " + a.lastCode);
    }

    private static <T> Response<T> withMe(Function<Account, Response<T>> f) {
        String userId = tokens.get(ThincloudAPI.getInstance().accessToken());
        if (userId == null) return error(401, "NotAuthorizedException", "Invalid Access Token");
        for (Account a : accounts.values()) if (a.user.userId().equals(userId)) return f.apply(a);
        return error(404, "UserNotFoundException", "User does not exist.");
    }

    private static Device findDevice(String deviceId) {
        for (Account a : accounts.values()) if (a.devices.containsKey(deviceId)) return a.devices.get(deviceId);
        return null;
    }

    private static Command newCommand(String deviceId, String name, JsonObject request) {
        return new Command().commandId(UUID.randomUUID().toString()).deviceId(deviceId).name(name).state("PENDING").request(request);
    }

    private static String enqueue(Command c) {
        pending.add(c);
        deliver();
        return c.commandId();
    }

    private static <T> Response<T> error(int code, String exception, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("code", exception);
        body.addProperty("message", message);
        return Response.error(code, ResponseBody.create(JSON, body.toString()));
    }

    private static <T> T copy(T o, Class<T> type) { return GSON.fromJson(GSON.toJsonTree(o), type); }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static <T> Call<T> call(String path, Supplier<Response<T>> op) { return new LocalCall<>(path, op); }

    /** A retrofit Call served in process: the answer is computed when run and handed to callbacks on the main thread. */
    private static final class LocalCall<T> implements Call<T> {
        private final String path;
        private final Supplier<Response<T>> op;
        private volatile boolean executed, canceled;

        LocalCall(String path, Supplier<Response<T>> op) { this.path = path; this.op = op; }

        /**
         * Runs the operation while holding the CloudStandIn class lock, which serialises it with
         * the synchronized test calls. Unlike retrofit, nothing goes over the network in this
         * stub, so the only IOException is a cancel made before the call runs.
         */
        @Override public Response<T> execute() throws IOException {
            if (executed) throw new IllegalStateException("Already executed.");
            executed = true;
            if (canceled) throw new IOException("Canceled");
            synchronized (CloudStandIn.class) { return op.get(); }
        }

        /**
         * In this stub the operation runs on the calling thread before enqueue returns, and only
         * the callback is posted to the main looper. Retrofit, by contrast, performs the HTTP call
         * on a background thread. As in retrofit, an already executed call throws
         * IllegalStateException straight from here.
         */
        @Override public void enqueue(Callback<T> callback) {
            Response<T> r;
            IOException failure = null;
            try { r = execute(); } catch (IOException e) { r = null; failure = e; }
            Response<T> result = r;
            IOException f = failure;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (f != null || canceled) callback.onFailure(this, f != null ? f : new IOException("Canceled"));
                else callback.onResponse(this, result);
            });
        }

        @Override public boolean isExecuted() { return executed; }
        @Override public void cancel() { canceled = true; }
        @Override public boolean isCanceled() { return canceled; }
        @Override public Call<T> clone() { return new LocalCall<>(path, op); }
        /**
         * Builds only a URL from the path, with the builder's default GET and no headers or body.
         * In retrofit, request() reflects the API method's HTTP method and arguments.
         */
        @Override public Request request() { return new Request.Builder().url("https://thincloud.invalid/v1/" + path).build(); }
        /**
         * Always Timeout.NONE in this stub, whereas retrofit returns the timeout of the underlying
         * OkHttp call.
         */
        @Override public Timeout timeout() { return Timeout.NONE; }
    }
}
