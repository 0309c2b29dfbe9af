/*
 * Checks sign-up input and asks ThinCloudManager to create a user, reporting results through three
 * LiveData streams. validateFields posts the first failing rule to mInputError and returns false.
 * createUser passes this view model as the callback, so replies come back through responseSuccess
 * or responseError. Only replies tagged "createUser" are handled, and they feed mUserSuccess or
 * mUserError.
 */
package com.renbevia.smartplus.presentation.refactor_view.createaccount

import android.app.Application
import android.content.res.Resources

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import co.yonomi.thincloud.tcsdk.thincloud.models.User

import com.renbevia.smartplus.R
import com.renbevia.smartplus.api.ITCManagerCallback
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.ValidationUtil

import retrofit2.Response

class CreateAccountViewModel(application: Application) : AndroidViewModel(application), ITCManagerCallback {
    val tag: String = "registerUser"
    private var mUserName: String? = null
    private var mPassword: String? = null
    private var resource: Resources? = application.resources

    enum class ErrorMsgType {
        EMPTY_EMAIL,
        EMPTY_PASSWORD,
        INVALID_USERNAME,
        PASSWORDS_NOT_EQUAL,
        INVALID_PASSWORD
    }

    val mInputError: MutableLiveData<ErrorMsgType> by lazy {
        MutableLiveData<ErrorMsgType>()
    }

    val mUserSuccess: MutableLiveData<User> by lazy {
        MutableLiveData<User>()
    }

    val mUserError: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }
    fun createUser(username: String, password: String) {
        ThinCloudManager.createUser(username, password, this)
        mUserName = username
        mPassword = password
    }

    /**
     * Replies for other commands are ignored, and a null errorMessage posts nothing. Assigning
     * value is LiveData's setValue, so this callback must run on the main thread.
     */
    override fun responseError(cmd: String, code: Int, errorMessage: String?) {
        if (cmd == "createUser") {
            LogUtil.d("Create user error msg->$errorMessage", tag)
            errorMessage?.let {
                // Any message containing "UsernameExistsException" is replaced by the localized
                // already-exists label. Every other message is passed on unchanged.
                if (it.contains("UsernameExistsException")) {
                    mUserError.value = resource?.getString(R.string.label_account_email_already_exists)
                } else {
                    mUserError.value = errorMessage
                }
            }
        }
    }

    override fun responseSuccess(cmd: String, obj: Any?) {
        if (cmd == "createUser") {
            LogUtil.d("Create user success", tag)
            obj?.let {
                // obj is cast unchecked to a Retrofit Response<User>. Its body() can be null, so
                // observers may receive a null User.
                mUserSuccess.value = (obj as Response<User>).body()
            }
        }
    }

    /**
     * Rules run in a fixed order and only the first failure is posted. For example, an empty
     * username with mismatched passwords reports EMPTY_EMAIL only.
     */
    fun validateFields(username: String, password: String, reenteredPassword: String) : Boolean {
        if (username.isEmpty()) {
            mInputError.value = ErrorMsgType.EMPTY_EMAIL
            return false
        } else if (!ValidationUtil.emailValidationCheck(username)) {
            mInputError.value = ErrorMsgType.INVALID_USERNAME
            return false
        } else if (password.isEmpty()) {
            mInputError.value = ErrorMsgType.EMPTY_PASSWORD
            return false
        } else if (!ValidationUtil.passwordValidationCheck(password)) {
            mInputError.value = ErrorMsgType.INVALID_PASSWORD
            return false
        } else if (password != reenteredPassword) {
            mInputError.value = ErrorMsgType.PASSWORDS_NOT_EQUAL
            return false
        } else {
            return true
        }
    }

}
