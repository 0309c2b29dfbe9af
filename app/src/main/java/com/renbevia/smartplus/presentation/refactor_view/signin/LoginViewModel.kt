/*
 * Drives a sign-in screen by checking the entered email and password, clearing the stored user id,
 * and asking ThinCloudManager to log in with this view model as the callback. Results come back
 * through responseSuccess and responseError, which branch on the command name "loginUser" or
 * "resendCode" and publish to LiveData fields that the view observes. When a login error names an
 * unconfirmed user, a verification-code resend starts for the name held in mUserName, so login
 * must run first to set it.
 */
package com.renbevia.smartplus.presentation.refactor_view.signin

import android.app.Application
import android.content.res.Resources
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import co.yonomi.thincloud.tcsdk.thincloud.models.AccessToken
import com.renbevia.smartplus.R
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.ThinCloudTokenManager
import com.renbevia.smartplus.api.ITCManagerCallback
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.ValidationUtil
import com.renbevia.smartplus.utils.logfile.FileWrite
import retrofit2.Response

class LoginViewModel(application: Application) : AndroidViewModel(application), ITCManagerCallback {
    val tag = "LoginUser"
    /**
     * Stays empty until login runs. Read on success to set the token manager's email id, and read
     * when resending a code.
     */
    var mUserName: String =""
    val mLoginData: MutableLiveData<AccessToken> by lazy {
        MutableLiveData<AccessToken>()
    }
    val networkError: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }
    /**
     * The first value is whether the resend succeeded. The second is "success" or a localized
     * failure text with an English fallback.
     */
    val mResendCode: MutableLiveData<Pair<Boolean,String>> by lazy {
        MutableLiveData<Pair<Boolean,String>>()
    }
    var resource: Resources? = application.resources

    val showMsg: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }

    fun login(username: String, password: String) {
        val pref = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
        val prefsEdit = pref.edit()
        // Clear the stored user id before a new login attempt
        prefsEdit.putString("user_id","")
        // apply() writes the cleared id asynchronously and does not wait for the disk write.
        prefsEdit.apply()
        // Saved before the call because the callbacks receive only a command name and message, not
        // the username.
        this.mUserName = username
        ThinCloudManager.loginUser(username, password, this)
    }

    override fun responseError(cmd: String, code: Int, message: String?) {

        if(cmd == "loginUser"){
            FileWrite.instance.save("Login error -> $message -> $code")
            LogUtil.d("Login error,msg->$message", tag)
            // The checks run in this order, so an unconfirmed user always leads to a code resend
            // before any other message match. For example, "NotAuthorizedException: Incorrect
            // username or password" sets networkError to the invalid_username_password string.
            if (message!!.contains("UserNotConfirmedException")) {
                LogUtil.d("Users need to use verification code audit,so send Code", tag)
                ThinCloudManager.resendCode(mUserName, this@LoginViewModel)
            } else if (message.contains("NotAuthorizedException")) {
                if (message.contains("Incorrect username or password")) {
                    networkError.value = resource?.getString(R.string.invalid_username_password)
                } else if (message.contains("Password attempts exceeded")) {
                    networkError.value = resource?.getString(R.string.label_password_attempts_exceeded)
                } else {
                    networkError.value = message
                }
            } else if (message.contains("Bad status: 400")) {
                networkError.value = resource?.getString(R.string.invalid_username_password)
            } else {
                // Any login failure that matches none of the substrings above falls through to
                // this fixed English text.
                networkError.value = "server is not responsed"
            }

        } else if(cmd == "resendCode"){

            FileWrite.instance.save("Verify error -> $message -> $code")
            LogUtil.d("Send code error,msg->$message", tag)
            if(message!!.contains("LimitExceededException")){

                val msg = resource?.getString(R.string.label_Attempt_limit_exceeded) ?: "Attempt limit exceeded, please try after some time."
                mResendCode.value =  Pair(false, msg)
            }else{

                val accountNotVerified = resource?.getString(R.string.account_is_not_verified) ?: "Account is not verified"
                mResendCode.value =  Pair(false, accountNotVerified)
            }

        }
    }

    override fun responseSuccess(cmd: String, obj: Any?) {

        if(cmd == "loginUser"){
            LogUtil.d("Login Success", tag)
            // A null result publishes nothing, so observers of mLoginData see no update.
            if (obj != null) {
                ThinCloudTokenManager.instance.mEmailId = mUserName
                // This relies on ThinCloudManager passing a Retrofit Response for "loginUser".
                // Retrofit's body() gives null for an unsuccessful response, and that null would
                // then be posted.
                val response: Response<AccessToken> = obj as Response<AccessToken>
                FileWrite.instance.save("Login is successful")
                mLoginData.value = response.body()
            }
        }else if(cmd == "resendCode"){
            LogUtil.d("Send code success", tag)
            mResendCode.value =  Pair(true, "success")
        }

    }

    /**
     * Returns at the first failing check and posts only that message to showMsg, so a blank email
     * hides any password error. For example, a valid email with password "  " posts
     * error_password_empty and returns false.
     */
    fun validateFields(username: String, password: String): Boolean {

        if (username.isBlank()) {
            showMsg.value =  resource?.getString(R.string.error_email_empty)
            return false
        } else if (!ValidationUtil.emailValidationCheck(username)) {

            showMsg.value =  resource?.getString(R.string.error_incorrect_username)
            return false
        } else if (password.isBlank()) {
            showMsg.value =  resource?.getString(R.string.error_password_empty)
            return false
        }

        return true
    }

}
