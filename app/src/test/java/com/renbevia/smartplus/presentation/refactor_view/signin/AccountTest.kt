package com.renbevia.smartplus.presentation.refactor_view.signin

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import co.yonomi.thincloud.tcsdk.thincloud.CloudStandIn
import co.yonomi.thincloud.tcsdk.thincloud.ThincloudAPI
import com.renbevia.smartplus.R
import com.renbevia.smartplus.meshmanagement.TLMeshEngine
import com.renbevia.smartplus.presentation.refactor_view.welcome.WelcomeActivity
import com.renbevia.smartplus.room.AppDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The account screens of LoginActivity against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private lateinit var activity: LoginActivity

    @Before
    fun launch() {
        CloudStandIn.reset()
        activity = Robolectric.buildActivity(LoginActivity::class.java,
            Intent().putExtra("amazon_alexa", false)).setup().get()
    }

    @After
    fun tearDown() = TLMeshEngine.getInstance().destroyController()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun click(id: Int) { activity.findViewById<View>(id)!!.performClick(); idle() }
    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id)!!.setText(text)

    /** The Welcome screen the account step opened, as a first login. */
    private fun welcomeStarted(): Intent {
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(WelcomeActivity::class.java.name, next.component!!.className)
        assertEquals(true, next.getBooleanExtra("isFirstTimeLogin", false))
        return next
    }

    @Test
    fun forgottenPasswordResetThenOnlyTheNewOneSignsInAndTheTokenIsKept() {
        val email = "ann@example.com"
        val userId = CloudStandIn.addUser(email, "Old#Pass1")
        click(R.id.textViewForgotPassword)
        type(R.id.editTextEmailForgotPassword, email)
        click(R.id.buttonSubmit)
        val code = CloudStandIn.lastCode(email)!!
        listOf(R.id.editTextVerificationCodeOne, R.id.editTextVerificationCodeTwo, R.id.editTextVerificationCodeThree,
            R.id.editTextVerificationCodeFour, R.id.editTextVerificationCodeFive, R.id.editTextVerificationCodeSix)
            .forEachIndexed { i, id -> type(id, code[i].toString()) }
        type(R.id.editTextResetNewPassword, "New#Pass2")
        type(R.id.editTextResetRetypePassword, "New#Pass2")
        click(R.id.buttonResetPassword)

        // back on sign in: the old password is refused with the screen's error line
        type(R.id.editTextEmail, email)
        type(R.id.editTextPassword, "Old#Pass1")
        click(R.id.buttonLogin)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rlErrorField)!!.visibility)
        assertEquals(activity.getString(R.string.invalid_username_password), activity.findViewById<TextView>(R.id.textViewError)!!.text.toString())
        type(R.id.editTextPassword, "New#Pass2")
        click(R.id.buttonLogin)
        welcomeStarted()
        val user = AppDatabase.getInstance().getUserDao().getUsers().single()
        assertEquals(userId to ThincloudAPI.getInstance().accessToken(), user.userId to user.accessToken)
        assertEquals(userId, PreferenceManager.getDefaultSharedPreferences(activity).getString("user_id", ""))
    }

    @Test
    fun accountCreatedThenTheResentCodeVerifiesAndSignsIn() {
        val email = "bob@example.com"
        click(R.id.textViewSignUp)
        type(R.id.editTextEmail, email)
        type(R.id.editTextPassword, "Bob#Pass1")
        type(R.id.editTextReEnterPassword, "Bob#Pass1")
        activity.findViewById<CheckBox>(R.id.checkboxValidation)!!.isChecked = true
        click(R.id.buttonSignUp)
        val first = CloudStandIn.lastCode(email)!!
        click(R.id.tvResendCode)
        val code = CloudStandIn.lastCode(email)!!
        assertNotEquals(first, code)
        type(R.id.etVerificationCode, code)
        click(R.id.buttonVerify)
        assertEquals(true, welcomeStarted().getBooleanExtra("registered", false))
        assertEquals(CloudStandIn.user(email).userId(), AppDatabase.getInstance().getUserDao().getUsers().single().userId)
    }
}
