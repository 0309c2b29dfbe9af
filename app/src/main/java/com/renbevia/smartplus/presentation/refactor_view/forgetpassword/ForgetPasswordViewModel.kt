/*
 * Drives a two-step password reset: it validates input, calls ThinCloudManager with itself as the
 * callback, and routes each result by command name into LiveData the screen observes.
 * forgotPassword stores the email in mEmailId, which resendCode and verifyForgotPassword later
 * reuse, so it has to run first. If forgotPassword fails with a message containing
 * InvalidParameterException, resendCode is called, and its success publishes the email on
 * mAccountNeedVerified. Failed validation posts an ErrorMsgType to mInputError and returns false.
 */
package com.renbevia.smartplus.presentation.refactor_view.forgetpassword

import android.app.Application
import android.content.res.Resources
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.renbevia.smartplus.R
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.api.ITCManagerCallback
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.utils.ValidationUtil

class ForgetPasswordViewModel(application: Application) :
    AndroidViewModel(application), ITCManagerCallback {
    var resource: Resources? = application.resources
    /**
     * Written only by forgotPassword, and read by resendCode, verifyForgotPassword and the
     * resendCode success branch.
     */
    var mEmailId=""
    val mInputError: MutableLiveData<ErrorMsgType> by lazy {MutableLiveData<ErrorMsgType>() }
    val mForgotPswError: MutableLiveData<String> by lazy {MutableLiveData<String>() }
    val mForgotPswSuccess: MutableLiveData<Boolean> by lazy {MutableLiveData<Boolean>() }
    val mVerifyPswError: MutableLiveData<String> by lazy {MutableLiveData<String>() }
    val mVerifyPswSuccess: MutableLiveData<Boolean> by lazy {MutableLiveData<Boolean>() }
    val mAccountNeedVerified: MutableLiveData<String> by lazy {MutableLiveData<String>() }

    enum class ErrorMsgType {
        EMPTY_EMAIL,
        EMPTY_PASSWORD,
        INVALID_USERNAME,
        EMPTY_CONFIRMATION_CODE,
        PASSWORDS_NOT_EQUAL
    }

    /**
     * Results are matched by the cmd string, and commands matching no branch are ignored. For
     * forgotPassword, a null errorMessage posts nothing at all.
     */
    override fun responseError(cmd: String, code: Int, errorMessage: String?) {
        if (cmd == "forgotPassword") {
            if (errorMessage != null) {
                // The message is matched by substring, and the first branch that matches wins.
                if (errorMessage.contains("UserNotFoundException")) {
                    mForgotPswError.value = resource?.getString(R.string.label_username_client_id_combination_not_found)

                } else if (errorMessage.contains("InvalidParameterException")) {
                    // The account is not verified yet, so request a new verification code
                   resendCode()

                } else if (errorMessage.contains("LimitExceededException")) {
                    mForgotPswError.value = resource?.getString(R.string.label_Attempt_limit_exceeded)
                }
                else{
                    mForgotPswError.value = errorMessage
                }
            }
        } else if (cmd == "verifyForgotPassword") {
            // The HTTP-style code picks the text: 0 gives the connection message, 400 the
            // wrong-code message, 401 the missing-user message, and any other code, such as 500,
            // the unknown-error text.
            var resMsg: Int = R.string.unknown_error
            if (code == 0) {
                resMsg = R.string.check_internet_connection
            } else if (code == 400) {
                resMsg = R.string.correct_verification_code
            } else if (code == 401) {
                resMsg = R.string.user_does_not_exist
            }
            mVerifyPswError.value =
                (getApplication() as SmartPlusApplication).getString(resMsg)
        }else if(cmd=="resendCode"){

            mForgotPswError.value = resource?.getString(R.string.account_is_not_verified)
        }
    }

    /**
     * obj is never read, and success for any other cmd is ignored.
     */
    override fun responseSuccess(cmd: String, obj: Any?) {
        if (cmd == "forgotPassword") {
            mForgotPswSuccess.value=true
        } else if (cmd == "verifyForgotPassword") {
            mVerifyPswSuccess.value=true
        }else if(cmd=="resendCode"){
            mAccountNeedVerified.value=mEmailId
        }
    }

    fun forgotPassword(emailId: String) {
        mEmailId=emailId
        ThinCloudManager.forgotPassword(emailId, this)
    }
    private fun resendCode() {
        ThinCloudManager.resendCode(mEmailId, this)
    }

    /**
     * The blank check runs before the format check, so "   " reports EMPTY_EMAIL rather than
     * INVALID_USERNAME.
     */
    fun validateEmail(emailId: String): Boolean {
        if (emailId.isBlank()) {
            mInputError.value= ErrorMsgType.EMPTY_EMAIL
            return false
        }
        if (ValidationUtil.emailValidationCheck(emailId).not()) {
            mInputError.value= ErrorMsgType.INVALID_USERNAME
            return false
        }
        return true
    }

    /**
     * Only the first failing check is reported, in this order: blank password, mismatch, blank
     * code. For example, "abc"/"abd" with an empty code reports only PASSWORDS_NOT_EQUAL. The
     * comparison is case-sensitive.
     */
    fun validateFieldsForConfirmingCode(password: String, reenteredPassword: String,confirmationCode: String): Boolean {
        if (password.isBlank()) {
            mInputError.value= ErrorMsgType.EMPTY_PASSWORD
            return false
        }
        if (password.equals(reenteredPassword).not()) {
            mInputError.value= ErrorMsgType.PASSWORDS_NOT_EQUAL
            return false
        }
        if (confirmationCode.isBlank()) {
            mInputError.value= ErrorMsgType.EMPTY_CONFIRMATION_CODE
            return false
        }
        return true
    }


    /**
     * Does no validation of its own and sends the email saved by forgotPassword.
     */
    fun verifyForgotPassword(password: String, confirmationCode: String) {
        ThinCloudManager.verifyForgotPassword(mEmailId, password, confirmationCode, this)
    }
}
