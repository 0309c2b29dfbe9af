/*
 * Tests the launcher screen's setup choices and its notice about a newer app, backed by a config
 * server started once for the whole class. The first test waits until the served config has
 * reached the app's config flow and opens the screen. It then drains any activities the screen
 * started on its own, clicks each choice and reads the intent that click starts. The second test
 * withdraws one of the location and Bluetooth grants and expects the permission tips dialog to
 * return on resume.
 */
package com.renbevia.smartplus.presentation.refactor_view.onboarding

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import com.renbevia.smartplus.R
import com.renbevia.smartplus.meshmanagement.MeshConfigManager
import com.renbevia.smartplus.meshmanagement.TLMeshEngine
import com.renbevia.smartplus.presentation.ConfigServer
import com.renbevia.smartplus.presentation.refactor_view.applehomekit.AppleHomeKitActivity
import com.renbevia.smartplus.presentation.refactor_view.onboarding.googlehome.GoogleHomeActivity
import com.renbevia.smartplus.presentation.refactor_view.signin.LoginActivity
import java.time.Duration
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The setup choices of the launcher screen, and the new-app notice the config server asks for. */
@RunWith(RobolectricTestRunner::class)
class OnBoardingTest {
    companion object {
        private lateinit var config: ConfigServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // The served config turns on the new-app notice and points it at the market link that
            // the last assertion of the first test expects.
            config = ConfigServer("""{"isNotifyNewApp": true, "targetVersionAndroid": 3000007,
                "newAppMessageTitle": "New app", "newAppMessageContent": "Get it", "newAppPathAndroid": "market://details?id=new.app"}""")
        }

        @AfterClass
        @JvmStatic
        fun clearConfig() = config.clear()
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @After
    fun tearDown() = TLMeshEngine.getInstance().destroyController()

    @Test
    fun choicesStartTheirScreensAndNoticeOpensTheNewApp() {
        // Polls up to 51 times, about five seconds in all, until the fetched config turns the
        // notice on, so the screen opened next already sees it.
        for (i in 0..50) if (!MeshConfigManager.meshConfigFlow.value.isNotifyNewApp) { Thread.sleep(100); idle() }
        val activity = Robolectric.buildActivity(OnBoardingActivity::class.java).setup().get()
        idle()
        val shadow = shadowOf(activity)
        // Empties the queue of started activities, so each click below is matched only with the
        // intent it started itself.
        while (shadow.nextStartedActivity != null) Unit
        fun click(id: Int): Intent {
            activity.findViewById<View>(id)!!.performClick()
            return shadow.nextStartedActivity
        }
        // With a default of true, a false result proves the extra was set to false; for Alexa true
        // is asserted, which either the extra or the default would give.
        fun Intent.target() = component!!.className to getBooleanExtra("amazon_alexa", true)
        assertEquals(GoogleHomeActivity::class.java.name to false, click(R.id.buttonGoogleHome).target())
        assertEquals(GoogleHomeActivity::class.java.name to true, click(R.id.buttonAmazonAlexa).target())
        assertEquals(LoginActivity::class.java.name to false, click(R.id.buttonLocalControl).target())
        assertEquals(AppleHomeKitActivity::class.java.name, click(R.id.buttonAppleHomeKit).component!!.className)
        assertEquals(MoreSpeakerActivity::class.java.name, click(R.id.doNotHaveASmartSpeaker).component!!.className)

        val notice = activity.supportFragmentManager.findFragmentByTag("ConfirmationDialog") as DialogFragment
        (notice.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Accepting the notice must open the configured market link with ACTION_VIEW.
        val open = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "market://details?id=new.app", open.action to open.dataString)
    }

    @Test
    fun permissionTipsComeBackWhenAGrantIsWithdrawn() {
        val screen = Robolectric.buildActivity(OnBoardingActivity::class.java).setup()
        idle()
        // Tips shown at first launch are dismissed right after this lookup is defined, so finding
        // them at the end means they came back on resume.
        fun tips() = screen.get().supportFragmentManager.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") as DialogFragment?
        tips()?.dismiss()
        idle()
        val app = shadowOf(screen.get().application)
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
        // Resuming with every permission granted sets up the state from which a single withdrawn
        // grant must bring the tips back.
        screen.pause().resume()
        idle()
        app.denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        screen.pause().resume()
        idle()
        assertNotNull(tips())
    }
}
