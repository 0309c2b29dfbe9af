/*
 * Drives the account verification screen. It sends verify and resend-code requests to
 * ThinCloudManager with itself as the callback. It then turns each callback, chosen by its command
 * string, into a LiveData value for the UI. A successful verifyUser either posts the user name to
 * mResetPassWord or starts loginUser with the stored credentials, so setCredentials must run
 * before a verify succeeds or a resend is requested. Error codes and message phrases are mapped to
 * string resources before they are posted.
 */
package com.renbevia.smartplus.presentation.refactor_view.createaccount

import android.app.Application
import android.content.res.Resources
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.renbevia.smartplus.R
import com.renbevia.smartplus.api.ITCManagerCallback
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.utils.LogUtil

class VerificationViewModel(application: Application) : AndroidViewModel(application), ITCManagerCallback {

    /**
     * Nullable, so every lookup goes through ?. and posts null or a fallback text when it is
     * absent.
     */
    private var resource: Resources? = application.resources

    val mVerificationSuccess: MutableLiveData<String> by lazy { MutableLiveData<String>() }
    val mVerificationError: MutableLiveData<String> by lazy { MutableLiveData<String>() }
    val mLoginSuccess: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    val mResendCode: MutableLiveData<Pair<Boolean, String>> by lazy { MutableLiveData<Pair<Boolean, String>>() }
    val mLoginError: MutableLiveData<String> by lazy { MutableLiveData<String>() }
    /**
     * Chooses the verifyUser success branch: true sends the user to password reset instead of
     * logging in.
     */
    var isCameFromForgetPwd: Boolean = false

    private lateinit var mUserName: String
    private lateinit var mPassword: String
    /**
     * Log tag shared by most LogUtil calls here.
     */
    val tag = "registerUser"


    val mResetPassWord: MutableLiveData<String> by lazy { MutableLiveData<String>() }

    /**
     * Routes failures by cmd. For a cmd other than the three handled, nothing is posted.
     */
    override fun responseError(cmd: String, code: Int, errorMessage: String?) {
        if (cmd == "verifyUser") {
            LogUtil.d("Verification error,msg->$errorMessage", tag)
            // A null message posts nothing for verifyUser, whatever the code.
            errorMessage?.let {
                // Maps the status code to a resource. For example, code 400 posts the
                // correct_verification_code text, and code 500 falls to unknown_error.
                val error = when (code) {
                    0 -> R.string.check_internet_connection
                    400 -> R.string.correct_verification_code
                    401 -> R.string.user_does_not_exist
                    else -> R.string.unknown_error
                }
                mVerificationError.value = resource?.getString(error)
            }
        } else if (cmd == "loginUser") {
            LogUtil.d("Login error,msg->$errorMessage", tag)
            errorMessage?.let {
                // A NotAuthorizedException with neither known phrase posts the message as received.
                if (errorMessage.contains("NotAuthorizedException")) {
                    if (errorMessage.contains("Incorrect username or password")) {
                        mLoginError.value = resource?.getString(R.string.invalid_username_password)
                    } else if (errorMessage.contains("Password attempts exceeded")) {
                        mLoginError.value = resource?.getString(R.string.label_password_attempts_exceeded)
                    } else {
                        mLoginError.value = errorMessage
                    }
                } else if (errorMessage.contains("Bad status: 400"))
                    mLoginError.value = resource?.getString(R.string.invalid_username_password)
                else
                    mLoginError.value = errorMessage
            } ?: run {
                mLoginError.value = errorMessage
            }
        } else if (cmd == "resendCode") {
            LogUtil.d("Send code error,msg->$errorMessage", tag)
            // As with verifyUser, a null message leaves mResendCode unchanged.
            errorMessage?.let {
                // Each branch has an English fallback text for when resource is null.
                if (errorMessage.contains("LimitExceededException"))
                    mResendCode.value = Pair(false, resource?.getString(R.string.label_Attempt_limit_exceeded)
                            ?: "Attempt limit exceeded, please try after some time.")
                else
                    mResendCode.value = Pair(false, resource?.getString(R.string.msg_verification_code_sent_failure)
                            ?: "Resend Code failed, please try again")
            }
        }
    }

    override fun responseSuccess(cmd: String, obj: Any?) {
        if (cmd == "verifyUser") {
            if (isCameFromForgetPwd) {
                LogUtil.d("Verification is successful and is came from forget password fragment so jump to reset password page")
                mResetPassWord.value = mUserName
            } else {
                LogUtil.d("Verification success,login in", tag)
                obj?.let {
                    // The status code of the verify call, where 204 yields the user_created text
                    // and anything else the empty_string resource.
                    val result = obj as Int
                    // Login starts before the verification message is posted. Its outcome comes
                    // back through the loginUser branches of these callbacks.
                    ThinCloudManager.loginUser(mUserName, mPassword, this)
                    val msg = when (result) {
                        204 -> R.string.user_created
                        else -> R.string.empty_string
                    }
                    val userCreatedMsg = resource?.getString(msg) ?: ""
                    mVerificationSuccess.value = userCreatedMsg
                }
            }
        } else if (cmd == "loginUser") {
            LogUtil.d("Verification success,login in", tag)
            mLoginSuccess.value = true
        } else if (cmd == "resendCode") {
            LogUtil.d("Send code", tag)
            // The true flag marks success, and the text is a fixed placeholder rather than a
            // resource.
            mResendCode.value = Pair(true, "success")
        }
    }

    /**
     * Fills the lateinit fields. Reading them before this call throws
     * UninitializedPropertyAccessException.
     */
    fun setCredentials(username: String, password: String) {
        this.mUserName = username
        this.mPassword = password
    }

    fun validateFields(verificationCode: String): Boolean {
        // Passes only codes of six or more characters: "12345" fails, "123456" passes.
        return verificationCode.isNotEmpty() && verificationCode.length >= 6
    }

    fun resendCode(email: String) {
        // Requests a new code for the user name stored by setCredentials.
        ThinCloudManager.resendCode(mUserName, this)
    }

    fun verifyUser(email: String, verificationCode: String) {
        ThinCloudManager.verifyUser(email, verificationCode, this)
    }
}
