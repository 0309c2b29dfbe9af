// Stands in for the Thincloud SDK's API spec (co.yonomi.thincloud.tcsdk.thincloud.APISpec); calls run against CloudStandIn.
package co.yonomi.thincloud.tcsdk.thincloud;

import co.yonomi.thincloud.tcsdk.thincloud.models.AccessToken;
import co.yonomi.thincloud.tcsdk.thincloud.models.Device;
import co.yonomi.thincloud.tcsdk.thincloud.models.User;
import java.util.List;
import okhttp3.ResponseBody;
import retrofit2.Call;

/** Errors come back as HTTP errors whose body is {"code":"<Exception name>","message":"<text>"}. */
public interface APISpec {
    Call<User> createUser(String email, String password);
    Call<Void> verifyUser(String email, String code);
    Call<Void> resendCode(String email);
    /** On success the SDK keeps the token for the calls below. */
    Call<AccessToken> login(String email, String password);
    Call<Void> forgotPassword(String email);
    Call<Void> resetPassword(String email, String password, String code);

    Call<User> getSelf();
    /** Non-null name and custom fields of {@code user} replace the stored ones. */
    Call<User> updateUser(String userId, User user);
    Call<Void> deleteUser(String userId);

    Call<List<Device>> getDevices();
    Call<Device> createDevice(Device device);
    /** Non-null ids replace the stored ones; custom entries are merged into the stored custom. */
    Call<Device> updateDevice(String deviceId, Device device);
    Call<Void> deleteDevice(String deviceId);

    Call<ResponseBody> getFile(String name);
    Call<Void> putFile(String name, String content);
}
