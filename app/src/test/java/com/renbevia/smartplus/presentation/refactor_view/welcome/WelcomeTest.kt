/*
 * Walks WelcomeActivity's first-login start-up under Robolectric, with a config server that offers
 * an optional update. The sequence is: the battery-optimisation request, a Bluetooth prompt that
 * blocks progress, a broadcast that Bluetooth is on, the update dialog being dismissed, and
 * finally the switch to HomeActivity. The test ends by checking that the mesh engine has a network
 * and its all-devices group. The main looper is advanced by time, because parts of the screen run
 * after delays.
 */
package com.renbevia.smartplus.presentation.refactor_view.welcome

import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.TLMeshEngine
import com.renbevia.smartplus.presentation.ConfigServer
import com.renbevia.smartplus.presentation.refactor_view.home.HomeActivity
import java.time.Duration
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The start-up screen: Bluetooth, the update check, the phone's network, then Home. */
@RunWith(RobolectricTestRunner::class)
class WelcomeTest {
    companion object {
        /**
         * Shared by every test in the class; it is started once before them all and cleared after
         * them all.
         */
        private lateinit var config: ConfigServer

        /** The config server offers a newer app, not forced. */
        @BeforeClass
        @JvmStatic
        fun startServer() {
            config = ConfigServer("""{"targetVersionAndroid": 3000007,
                "newAppMessageContent": "Update?", "newAppPathAndroid": "market://details?id=new.app"}""")
        }

        @AfterClass
        @JvmStatic
        fun clearConfig() = config.clear()
    }

    /**
     * Advances the main looper's clock by ms and runs every task due by then. With the default of
     * 0, only tasks that are already due run.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @After
    fun tearDown() = TLMeshEngine.getInstance().destroyController()

    @Test
    fun bluetoothTurnedOnUpdateSkippedNetworkLoadedThenHome() {
        val activity = Robolectric.buildActivity(WelcomeActivity::class.java, Intent().putExtra("isFirstTimeLogin", true)).setup().get()
        // Gives start-up tasks posted with up to 200 ms of delay the chance to run.
        idle(200)
        val shadow = shadowOf(activity)
        // The first activity started is the battery-optimisation request; reading it removes it
        // from the queue.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadow.nextStartedActivity.action)
        // Bluetooth is off: the screen asks for it and goes no further
        val ble = ShadowDialog.getLatestDialog() as AlertDialog
        // Accepting the Bluetooth prompt turns the shadow adapter on.
        ble.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled)
        // Bluetooth being on is not enough by itself; nothing further starts until the state
        // broadcast below.
        assertEquals(null, shadow.nextStartedActivity)
        // Sends STATE_ON so a receiver registered for ACTION_STATE_CHANGED sees Bluetooth come on.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        // Sleeps for real and idles, up to 51 rounds of 100 ms, until a dialog other than the
        // Bluetooth one appears, which lets work outside the main looper finish. If none appears,
        // the cast or message check below fails after about 5 seconds.
        for (i in 0..50) if (ShadowDialog.getLatestDialog() === ble) { Thread.sleep(100); idle() }
        // the offered update is skipped
        val update = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Update?", update.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The negative button skips the update, so start-up goes on to Home.
        update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle(100)
        val home = shadow.nextStartedActivity
        // The -1 default makes a missing isConnect extra fail; the pair checks the target and the
        // extra together.
        assertEquals(HomeActivity::class.java.name to 0, home.component!!.className to home.getIntExtra("isConnect", -1))
        assertTrue(activity.isFinishing)
        val engine = MeshEngineManager.shared.mEngine
        // Start-up has created a mesh network whose name starts with "Network_".
        assertTrue(engine.mNetworkName.startsWith("Network_"))
        assertTrue("SYLVANIA_ALL_DEVICE_GROUP" in engine.getAllGroupsIncludeMaster())
    }
}
