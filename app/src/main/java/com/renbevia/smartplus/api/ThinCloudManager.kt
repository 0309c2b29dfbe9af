/*
 * Wraps each cloud SDK request in a Retrofit enqueue, so calls return at once and their results
 * arrive later through the callback. Some calls chain requests: each step runs only when the one
 * before it succeeded, and any failure ends the chain with an error under the outer call's cmd.
 * The signed-in user is addressed by the "user_id" preference that ThinCloudTokenManager writes.
 */
package com.renbevia.smartplus.api

import androidx.preference.PreferenceManager
import co.yonomi.thincloud.tcsdk.thincloud.ThincloudAPI
import co.yonomi.thincloud.tcsdk.thincloud.models.Device
import co.yonomi.thincloud.tcsdk.thincloud.models.User
import com.google.gson.JsonObject
import com.google.gson.stream.MalformedJsonException
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.ThinCloudTokenManager
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.room.UserEntity
import com.renbevia.smartplus.utils.Utility
import java.io.IOException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The cloud account, its network file and devices, through the cloud SDK. Each call reports to its
 * callback with cmd set to the call's name: responseSuccess with the Retrofit response, or
 * responseError (see ITCManagerCallback).
 */
object ThinCloudManager {
    /**
     * Fetched from the SDK singleton on every use rather than held.
     */
    private val spec get() = ThincloudAPI.getInstance().spec

    /**
     * onSuccess defaults to reporting the response itself; callers pass their own to chain a
     * further request or to report something else.
     */
    private fun <T> Call<T>.send(cmd: String, cb: ITCManagerCallback?,
                                 onSuccess: (Response<T>) -> Unit = { cb?.responseSuccess(cmd, it) }) {
        enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                // Only a 2xx status counts as success; any other status is reported together with
                // the error body read as text.
                if (response.isSuccessful) onSuccess(response)
                else cb?.responseError(cmd, response.code(), response.errorBody()?.string())
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                // MalformedJsonException is itself an IOException, so it is excluded. A garbled
                // reply means the server was reached and gives -1, while timeouts and lost
                // connections give 0.
                cb?.responseError(cmd, if (t is IOException && t !is MalformedJsonException) 0 else -1, t.message)
            }
        })
    }

    /**
     * Falls back to an empty id when no user is stored.
     */
    private fun userId() = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
        .getString("user_id", "") ?: ""

    fun createUser(username: String, password: String, cb: ITCManagerCallback) =
        spec.createUser(username, password).send("createUser", cb)

    /** Success reports the HTTP status (204) as an Int. */
    fun verifyUser(email: String, code: String, cb: ITCManagerCallback) =
        spec.verifyUser(email, code).send("verifyUser", cb) { cb.responseSuccess("verifyUser", it.code()) }

    fun resendCode(email: String, cb: ITCManagerCallback) = spec.resendCode(email).send("resendCode", cb)

    /** On success the token is kept with the signed-in user before the callback hears of it. */
    fun loginUser(username: String, password: String, cb: ITCManagerCallback) =
        spec.login(username, password).send("loginUser", cb) { login ->
            spec.getSelf().send("loginUser", cb) { self ->
                ThinCloudTokenManager.getInstance().keep(self.body(), login.body())
                // Reports the login response, not the user. If getSelf fails, the error still
                // arrives as "loginUser" and nothing is kept.
                cb.responseSuccess("loginUser", login)
            }
        }

    fun forgotPassword(email: String, cb: ITCManagerCallback) = spec.forgotPassword(email).send("forgotPassword", cb)

    fun verifyForgotPassword(email: String, password: String, code: String, cb: ITCManagerCallback) =
        spec.resetPassword(email, password, code).send("verifyForgotPassword", cb)

    /** The cloud keeps the name as "first$$last". */
    fun updateUserWithName(firstName: String, lastName: String, email: String, cb: ITCManagerCallback) =
        spec.updateUser(userId(), User().name("$firstName\$\$$lastName")).send("updateUserWithName", cb)

    fun deleteUser(userId: String, cb: ITCManagerCallback) = spec.deleteUser(userId).send("deleteUser", cb)

    fun getUser(cb: ITCManagerCallback) = spec.getSelf().send("getUser", cb)

    /**
     * Reads the database on the calling thread, and returns null when no stored user has that id.
     */
    fun getUserBean(userId: String?): UserEntity? = AppDatabase.instance.userDao.users.find { it.userId == userId }

    fun getNetworkFile(name: String, cb: ITCManagerCallback) = spec.getFile(name).send("getNetworkFile", cb)

    /**
     * Uploads the file, then marks the user's network version (server time in seconds) in the
     * cloud and locally, so other phones see a newer file and this one does not fetch it back.
     */
    fun putNetworkFile(name: String, content: String, cb: ITCManagerCallback) {
        // Taken before the upload. For example, a server time of 1700000000123 ms gives version
        // 1700000000.
        val version = (Utility.getServerTimestamp() / 1000).toInt()
        spec.putFile(name, content).send("putNetworkFile", cb) {
            val custom = User.Custom().networkJsonVersion(version).networkJsonName(name)
            spec.updateUser(userId(), User().custom(custom)).send("putNetworkFile", cb) {
                // Runs only after both the upload and the user update succeed, so a failed step
                // leaves the local version unchanged.
                AppDatabase.instance.updateUserTimestamp(version.toLong())
                // Reports the user-update response, not the response to the file upload.
                cb.responseSuccess("putNetworkFile", it)
            }
        }
    }

    fun getDevices(cb: ITCManagerCallback) = spec.getDevices().send("getDevices", cb)

    /**
     * With no callback, both success and failure are dropped.
     */
    fun createDevice(device: Device, cb: ITCManagerCallback? = null) = spec.createDevice(device).send("createDevice", cb)

    fun deleteDevice(deviceId: String, cb: ITCManagerCallback? = null) = spec.deleteDevice(deviceId).send("deleteDevice", cb)

    /** Merges data into the device's custom fields. */
    fun updateDeviceWithID(deviceId: String, data: JsonObject) =
        spec.updateDevice(deviceId, Device().custom(data)).send("updateDeviceWithID", null)
}
