/*
 * Drives LoginActivity's sign-in, sign-up, code-verification and password-reset screens under
 * Robolectric against CloudStandIn, the in-process cloud. Codes that a real user would get by
 * email are read from CloudStandIn.lastCode. Every test starts from an emptied cloud and a freshly
 * set-up activity. Small helpers click, type and drain the main looper, because the cloud's calls
 * post their answers there. Checks cover the fragment in the login container, the error line, the
 * Welcome intent and its extras, the Room user row and the saved user_id. Two tests also leave the
 * app or recreate the activity partway to check that each flow still ends on the right screen.
 */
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
import com.renbevia.smartplus.presentation.refactor_view.createaccount.VerificationFragment
import com.renbevia.smartplus.presentation.refactor_view.forgetpassword.ForgetPasswordFragment
import com.renbevia.smartplus.presentation.refactor_view.welcome.WelcomeActivity
import com.renbevia.smartplus.room.AppDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The account screens of LoginActivity against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Reassigned in launch before every test, so each test gets its own activity.
     */
    private lateinit var screen: ActivityController<LoginActivity>
    /**
     * A getter rather than a stored value, so it always reads the current activity, including the
     * new instance after screen.recreate().
     */
    private val activity get() = screen.get()

    @Before
    fun launch() {
        // Clears accounts, tokens, queued commands and answers, and drops the SDK's access token,
        // so no user or session carries over from an earlier test.
        CloudStandIn.reset()
        // setup() runs the activity through create, start, resume and visible before the test
        // touches any view.
        screen = Robolectric.buildActivity(LoginActivity::class.java, Intent().putExtra("amazon_alexa", false)).setup()
    }

    /**
     * JUnit runs this after every test, whether it passed or failed.
     */
    @After
    fun tearDown() = TLMeshEngine.getInstance().destroyController()

    /**
     * Runs every task already posted to the main looper. Without it, no cloud response would reach
     * the screen, since LocalCall.enqueue only posts its callbacks there.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * The !! makes a missing view fail the test at the step whose screen was expected. Idling
     * afterwards delivers the request's answer and any fragment change it causes.
     */
    private fun click(id: Int) { activity.findViewById<View>(id)!!.performClick(); idle() }
    /**
     * Does not idle; the text is read when a later click submits the form.
     */
    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id)!!.setText(text)
    /**
     * The fragment currently in the login container, or null if it is empty.
     */
    private fun showing() = activity.supportFragmentManager.findFragmentById(R.id.loginFragmentContainer)

    /** Taps the button, and the user leaves the app while its request runs and comes back after it ended. */
    private fun clickAndLeave(id: Int) {
        // Not followed by idle, so the cloud's answer is still sitting in the looper queue when
        // the activity is paused and stopped.
        activity.findViewById<View>(id)!!.performClick()
        screen.pause().stop()
        // The posted response callback runs here, while the activity is stopped.
        idle()
        // Restarting and resuming, then idling, runs anything posted as the activity comes back.
        screen.restart().resume()
        idle()
    }

    /** Fills the reset form: the emailed code, box by box, and the new password twice. */
    private fun typeReset(code: String, password: String) {
        // Takes code[0] to code[5], so the code needs at least six characters. CloudStandIn always
        // formats it with "%06d"; for example, "004271" puts "0", "0", "4", "2", "7", "1" into the
        // six boxes.
        listOf(R.id.editTextVerificationCodeOne, R.id.editTextVerificationCodeTwo, R.id.editTextVerificationCodeThree,
            R.id.editTextVerificationCodeFour, R.id.editTextVerificationCodeFive, R.id.editTextVerificationCodeSix)
            .forEachIndexed { i, id -> type(id, code[i].toString()) }
        type(R.id.editTextResetNewPassword, password)
        type(R.id.editTextResetRetypePassword, password)
    }

    /** Signs up from the sign-in screen with the consent box ticked. */
    private fun signUp(email: String, password: String) {
        click(R.id.textViewSignUp)
        type(R.id.editTextEmail, email)
        type(R.id.editTextPassword, password)
        type(R.id.editTextReEnterPassword, password)
        // Ticked through isChecked instead of a click. The sign-up click below does the idling.
        activity.findViewById<CheckBox>(R.id.checkboxValidation)!!.isChecked = true
        click(R.id.buttonSignUp)
    }

    /** The Welcome screen the account step opened, as a first login. */
    private fun welcomeStarted(): Intent {
        // nextStartedActivity removes the intent from the shadow's queue, so a second call in the
        // same test would get null, or a later intent.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(WelcomeActivity::class.java.name, next.component!!.className)
        // Defaulting to false means a missing extra fails just like a false one.
        assertEquals(true, next.getBooleanExtra("isFirstTimeLogin", false))
        return next
    }

    @Test
    fun forgottenPasswordResetThenOnlyTheNewOneSignsInAndTheTokenIsKept() {
        val email = "ann@example.com"
        // The account is created already verified, so forgot password accepts it straight away.
        val userId = CloudStandIn.addUser(email, "Old#Pass1")
        click(R.id.textViewForgotPassword)
        type(R.id.editTextEmailForgotPassword, email)
        click(R.id.buttonSubmit)
        // After forgotPassword, lastCode is the reset code. resetPassword accepts only that code,
        // then clears it.
        typeReset(CloudStandIn.lastCode(email)!!, "New#Pass2")
        click(R.id.buttonResetPassword)

        // back on sign in: the old password is refused with the screen's error line
        type(R.id.editTextEmail, email)
        type(R.id.editTextPassword, "Old#Pass1")
        click(R.id.buttonLogin)
        // The cloud answers 400 NotAuthorizedException. The screen must show its own error line
        // and string, not the cloud's message.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rlErrorField)!!.visibility)
        assertEquals(activity.getString(R.string.invalid_username_password), activity.findViewById<TextView>(R.id.textViewError)!!.text.toString())
        type(R.id.editTextPassword, "New#Pass2")
        click(R.id.buttonLogin)
        welcomeStarted()
        // single() fails if the table holds no user or more than one, so the earlier failed login
        // must not have stored a row.
        val user = AppDatabase.getInstance().getUserDao().getUsers().single()
        // Comparing pairs checks both values in one assertion. The token is the one login stored
        // in ThincloudAPI.
        assertEquals(userId to ThincloudAPI.getInstance().accessToken(), user.userId to user.accessToken)
        // The empty default means a missing preference fails the comparison.
        assertEquals(userId, PreferenceManager.getDefaultSharedPreferences(activity).getString("user_id", ""))
    }

    @Test
    fun accountCreatedThenTheResentCodeVerifiesAndSignsIn() {
        val email = "bob@example.com"
        signUp(email, "Bob#Pass1")
        // createUser sent this verification code when the account was made.
        val first = CloudStandIn.lastCode(email)!!
        // resendCode overwrites both the stored code and lastCode, so only the newer code
        // verifies.
        click(R.id.tvResendCode)
        val code = CloudStandIn.lastCode(email)!!
        assertNotEquals(first, code)
        type(R.id.etVerificationCode, code)
        click(R.id.buttonVerify)
        // The welcomeStarted check already covered isFirstTimeLogin; this adds the registered flag
        // that only the sign-up path sets.
        assertEquals(true, welcomeStarted().getBooleanExtra("registered", false))
        // The user row holds the cloud's userId for this email, read back as a copy.
        assertEquals(CloudStandIn.user(email).userId(), AppDatabase.getInstance().getUserDao().getUsers().single().userId)
    }

    @Test
    fun passwordResetLeftAndTurnedMidwayStillEndsOnSignIn() {
        val email = "dee@example.com"
        CloudStandIn.addUser(email, "Old#Pass1")
        click(R.id.textViewForgotPassword)
        type(R.id.editTextEmailForgotPassword, email)
        clickAndLeave(R.id.buttonSubmit)
        // The reset form must be showing even though the submit answer arrived while the app was
        // stopped.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.linerLayoutResetPassword)!!.visibility)
        // Rebuilds the activity from its saved state, as a rotation would; the reset step has to
        // survive it.
        screen.recreate()
        idle()
        // The reset code from the earlier submit is still valid, because no new reset request was
        // made.
        typeReset(CloudStandIn.lastCode(email)!!, "New#Pass2")
        clickAndLeave(R.id.buttonResetPassword)
        // The reset answer also arrives while the app is stopped, yet the flow must land back on
        // sign-in.
        assertTrue(showing() is LoginFragment)
    }

    @Test
    fun turnedSignUpAndCodeScreensStillMoveOn() {
        click(R.id.textViewSignUp)
        // Recreating while the sign-up screen is open; the "sign in" link must still work
        // afterwards.
        screen.recreate()
        idle()
        click(R.id.textViewLogin)
        assertTrue(showing() is LoginFragment)

        // an account not yet verified is sent to the code screen from forgot password; turned, the code still leads to the reset
        val email = "cy@example.com"
        // createUser leaves the account unverified and stores its verification code.
        signUp(email, "Cy#Pass11")
        // Two back presses leave the post-sign-up screens. The idle below runs the resulting pops,
        // so the forgot-password link is reachable.
        activity.onBackPressedDispatcher.onBackPressed()
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        click(R.id.textViewForgotPassword)
        type(R.id.editTextEmailForgotPassword, email)
        // forgotPassword answers 400 InvalidParameterException for an unverified account, and the
        // screen must route that to the code screen.
        click(R.id.buttonSubmit)
        assertTrue(showing() is VerificationFragment)
        screen.recreate()
        idle()
        // No reset code could have been sent for an unverified account, so lastCode equals the
        // stored verification code that verifyUser checks.
        type(R.id.etVerificationCode, CloudStandIn.lastCode(email)!!)
        click(R.id.buttonVerify)
        // Once the code is verified, the flow goes on to the password reset rather than back to
        // sign-in.
        assertTrue(showing() is ForgetPasswordFragment)
    }
}
