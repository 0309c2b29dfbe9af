/*
 * Backs the profile screen, which sends password reset, name update and account deletion requests
 * to `ThinCloudManager`, passing itself as the callback. `responseSuccess` and `responseError`
 * sort results by command string into LiveData fields for the UI to observe. `forgotPassword` must
 * run before `verifyForgotPassword`, because it stores the email that the second call reads. Local
 * input checks report through `mInputError`, and `getUser` streams a stored user from Room.
 */
package com.renbevia.smartplus.presentation.refactor_view.profile

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.preference.PreferenceManager

import com.renbevia.smartplus.R
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.api.ITCManagerCallback
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.room.UserEntity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn

class ProfileViewModel(application: Application) :
    AndroidViewModel(application), ITCManagerCallback {

    /**
     * Each LiveData is created lazily, on first access.
     */
    val mInputError: MutableLiveData<ErrorMsgType> by lazy {
        MutableLiveData()
    }
    val mForgetError: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }
    /**
     * Holds an empty string when the update succeeds, or the server message, possibly null, when
     * it fails.
     */
    val mUserUp: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }
    /**
     * True when deletion succeeds, false when it fails or no user id is stored.
     */
    val mUserDelete: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }
    /**
     * Holds an empty string on success, or a localized error text on failure.
     */
    val mVerifyForgotPsw: MutableLiveData<String> by lazy {
        MutableLiveData()
    }

    /**
     * Set only by `forgotPassword`, so reading it earlier throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var mEmailId: String



    fun forgotPassword(emailId: String) {
        mEmailId = emailId
        ThinCloudManager.forgotPassword(mEmailId, this)
    }

    fun verifyForgotPassword(password: String,confirmationCode: String) {
        ThinCloudManager.verifyForgotPassword(
            mEmailId,
            password,
            confirmationCode,
            this
        )
    }


    fun saveDetails(firstName: String, lastName: String, emailId: String) {
        ThinCloudManager.updateUserWithName(firstName,  lastName,emailId,this)
    }



    override fun responseSuccess(cmd: String, obj: Any?) {
        // A successful `forgotPassword` posts nothing, so the UI hears only about its failure.
        when (cmd) {
            "forgotPassword" -> {
            }
            "verifyForgotPassword" -> {
                mVerifyForgotPsw.value = ""
            }
            "updateUserWithName" -> {
                mUserUp.value = ""
            }
            "deleteUser" -> {
                mUserDelete.value = true
            }
            else -> {
            }
        }
    }

    override fun responseError(cmd: String, code: Int, message: String?) {
        when (cmd) {
            "forgotPassword" -> {
                mForgetError.value = message
            }
            "updateUserWithName" -> {
                mUserUp.value = message
            }
            "deleteUser" -> {
                mUserDelete.value = false
            }
            "verifyForgotPassword" ->{
                // Maps the error code to a message resource. For example, 401 gives
                // `user_does_not_exist`, 0 gives the connection message, and any code not listed
                // gives the unknown-error text.
                val str = when (code) {
                    400 -> {
                        R.string.correct_verification_code
                    }
                401->{
                    R.string.user_does_not_exist
                }
                0 -> {
                    R.string.check_internet_connection
                }

                else -> {
                    R.string.unknown_error
                }
                }
                mVerifyForgotPsw.value = getApplication<SmartPlusApplication>().getString(str)
            }

            else -> {
            }
        }
    }

    enum class ErrorMsgType {
        EMPTY_EMAIL,
        EMPTY_PASSWORD,
        INVALID_USERNAME,
        EMPTY_CONFIRMATION_CODE,
        PASSWORDS_NOT_EQUAL,

    }

    fun validateFieldsForConfirmingCode(
        password: String,
        renteredPassword: String,
        confirmationCode: String
    ): Boolean {
        // Checks run in order and only the first failure is reported. A blank password with a
        // blank code reports only `EMPTY_PASSWORD`. A password made only of spaces counts as
        // blank.
        when {
            password.isBlank() -> {
                mInputError.value = ErrorMsgType.EMPTY_PASSWORD
                return false
            }
            password != renteredPassword -> {
                mInputError.value = ErrorMsgType.PASSWORDS_NOT_EQUAL
                return false
            }
            confirmationCode.isBlank() -> {
                mInputError.value = ErrorMsgType.EMPTY_CONFIRMATION_CODE
                return false
            }
            else -> {
                return true
            }
        }
    }


    fun getUser(userId: String): LiveData<UserEntity> {
        // `flowOn` runs the DAO flow on the IO dispatcher, and `asLiveData` collects it while the
        // result is observed.
        return AppDatabase.getInstance().userDao.getUser(userId).flowOn(Dispatchers.IO).asLiveData()
    }

    fun deleteUser() {
        val sp =
            PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
        // A missing id becomes an empty string, which fails at once without making a network call.
        val userId = sp.getString("user_id", "") ?: ""
        if (userId.isEmpty()) {
            mUserDelete.value = false
        } else {
            ThinCloudManager.deleteUser(userId, this)
        }

    }


}
