/*
 * Tests the profile screen against CloudStandIn holding one user, with the app signed in and two
 * groups created before every test. open waits until the stored user row has filled in the email
 * field, because the screen loads that row asynchronously. confirm finds the yes button of the
 * confirmation dialog through its fragment tag. The tests change the name and password in the
 * cloud, export the network to a file, log out, then sign in again and delete the account.
 */
package com.renbevia.smartplus.presentation.refactor_view.profile

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import co.yonomi.thincloud.tcsdk.thincloud.CloudStandIn
import co.yonomi.thincloud.tcsdk.thincloud.ThincloudAPI
import com.renbevia.smartplus.R
import com.renbevia.smartplus.api.ITCManagerCallback
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.TLMeshEngine
import com.renbevia.smartplus.presentation.refactor_view.onboarding.OnBoardingActivity
import com.renbevia.smartplus.room.AppDatabase
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Profile: the name and password changed in the cloud, the network file exported, logout and account deletion. */
@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {
    private val email = "ann@example.com"
    private val app get() = RuntimeEnvironment.getApplication()

    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Polls up to 51 times, 100 ms apart, letting the main looper run between checks, and fails if
     * the condition still does not hold.
     */
    private fun waitFor(done: () -> Boolean) {
        for (i in 0..50) if (!done()) { Thread.sleep(100); idle() }
        assertTrue(done())
    }

    /**
     * The callback ignores both answers; whether sign-in worked is judged later by what the screen
     * shows.
     */
    private fun signIn() {
        ThinCloudManager.loginUser(email, "Secret123", object : ITCManagerCallback {
            override fun responseSuccess(cmd: String, obj: Any?) {}
            override fun responseError(cmd: String, code: Int, message: String?) {}
        })
        idle()
    }

    /** Opens the profile once the user row has reached the screen. */
    private fun open(): ProfileActivity {
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        waitFor { profile.requireViewById<TextView>(R.id.textViewEmail).text == email }
        return profile
    }

    private fun confirm(profile: ProfileActivity) {
        idle()
        val dialog = profile.supportFragmentManager.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") as DialogFragment
        dialog.requireView().requireViewById<View>(R.id.btn_yes).performClick()
        idle()
    }

    @Before
    fun setUp() {
        CloudStandIn.reset()
        CloudStandIn.addUser(email, "Secret123")
        signIn()
        MeshEngineManager.shared.mEngine.createGroup("SYLVANIA_ALL_DEVICE_GROUP")
        // Kitchen is created so the exported network file has a room name that the export check
        // can find.
        MeshEngineManager.shared.mEngine.createGroup("Kitchen")
    }

    @After
    fun tearDown() = TLMeshEngine.getInstance().destroyController()

    @Test
    fun nameAndPasswordChangedInTheCloudAndNetworkExported() {
        val profile = open()
        profile.requireViewById<View>(R.id.imageViewName).performClick()
        var dialog = ShadowDialog.getLatestDialog()
        dialog.requireViewById<EditText>(R.id.editTextFName).setText("Ann")
        dialog.requireViewById<EditText>(R.id.editTextLName).setText("Lee")
        dialog.requireViewById<View>(R.id.textViewUpdate).performClick()
        idle()
        // The cloud keeps the first and last name joined by $$, while the screen shows them
        // separated by a space.
        assertEquals("Ann\$\$Lee", CloudStandIn.user(email).name())
        assertEquals("Ann Lee", profile.requireViewById<TextView>(R.id.textViewDetails).text.toString())
        assertFalse(dialog.isShowing)

        profile.requireViewById<View>(R.id.textViewChangePassword).performClick()
        idle()
        dialog = ShadowDialog.getLatestDialog()
        // The verification code is typed one character per box, so it must be six characters long.
        val code = CloudStandIn.lastCode(email)
        listOf(R.id.editTextVC_One, R.id.editTextVC_Two, R.id.editTextVC_Three, R.id.editTextVC_Four, R.id.editTextVC_Five,
            R.id.editTextVC_Six).forEachIndexed { i, id -> dialog.requireViewById<EditText>(id).setText(code.substring(i, i + 1)) }
        dialog.requireViewById<EditText>(R.id.editTextNPassword).setText("NewSecret1")
        dialog.requireViewById<EditText>(R.id.editTextRNPassword).setText("NewSecret1")
        dialog.requireViewById<View>(R.id.textViewPUpdate).performClick()
        idle()
        assertFalse(dialog.isShowing)

        profile.requireViewById<View>(R.id.btPrintNetwork).performClick()
        // The export finishes later, so the test waits for a file whose name starts with
        // LocalJson.
        waitFor { app.filesDir.listFiles()!!.any { it.name.startsWith("LocalJson") } }
        assertTrue(app.filesDir.listFiles()!!.first { it.name.startsWith("LocalJson") }.readText().contains("Kitchen"))
        // Logging in with the new password directly against the cloud API proves the change was
        // stored there.
        assertTrue(ThincloudAPI.getInstance().spec.login(email, "NewSecret1").execute().isSuccessful)
    }

    @Test
    fun logoutEndsTheSessionAndDeleteRemovesTheAccount() {
        var profile = open()
        profile.requireViewById<View>(R.id.btLogoutProfile).performClick()
        confirm(profile)
        assertEquals(OnBoardingActivity::class.java.name, shadowOf(profile).nextStartedActivity.component!!.className)
        // Logout writes an empty user_id rather than removing the key; a removed key would read as
        // null here.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("user_id", null))
        assertNull(ThincloudAPI.getInstance().accessToken())
        // Logout keeps the cloud account, unlike the delete that follows.
        assertNotNull(CloudStandIn.user(email))

        // The session has to be rebuilt before the profile can be opened a second time.
        signIn()
        profile = open()
        profile.requireViewById<View>(R.id.btDeleteAccount).performClick()
        confirm(profile)
        assertNull(CloudStandIn.user(email))
        // Deleting the account also empties the local user table.
        assertEquals(emptyList<Any>(), AppDatabase.getInstance().userDao.users)
        assertEquals(OnBoardingActivity::class.java.name, shadowOf(profile).nextStartedActivity.component!!.className)
    }
}
