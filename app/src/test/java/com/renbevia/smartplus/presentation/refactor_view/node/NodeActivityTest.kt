/*
 * Drives the single-light screen on simulated lights and checks each action by reading the light's
 * state or the engine's groups afterwards. open builds the screen from an intent that carries the
 * light and room names, then idles so its first loading finishes. The tests run the switch, the
 * dimmer and the colour and white pickers, then the menu's move, rename and delete. Each action is
 * followed by an idle so the command reaches the light before the assertion.
 */
package com.renbevia.smartplus.presentation.refactor_view.node

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renbevia.smartplus.R
import com.renbevia.smartplus.presentation.Lights
import com.renbevia.smartplus.presentation.Lights.drag
import com.renbevia.smartplus.presentation.Lights.engine
import com.renbevia.smartplus.presentation.Lights.idle
import com.renbevia.smartplus.presentation.refactor_view.room.RoomActivity
import com.renbevia.smartplus.utils.Constants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The device screen on a simulated light: its controls, then move, rename and delete. */
@RunWith(RobolectricTestRunner::class)
class NodeActivityTest {
    @After
    fun tearDown() = Lights.tearDown()

    private fun open(node: String, room: String): NodeActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), NodeActivity::class.java)
            .putExtra(Constants.KEY_NODE, node).putExtra(Constants.KEY_GROUP, room)
        return Robolectric.buildActivity(NodeActivity::class.java, intent).setup().get().also { idle(100) }
    }

    @Test
    fun controlsReachTheLight() {
        val lamp = Lights.provision("Lamp-0001", "Kitchen")
        val node = open("Lamp-0001", "Kitchen")
        node.requireViewById<View>(R.id.rrsDetailsTurnOFF).performClick()
        idle()
        assertEquals(0, lamp.onOff)
        node.requireViewById<View>(R.id.rrsDetailsTurnON).performClick()
        idle()
        assertEquals(1, lamp.onOff)

        val bar = node.requireViewById<SeekBar>(R.id.seekBarNode)
        // The drag runs from the right end of the bar to its middle and lands near the middle
        // rather than exactly on it, so only a range of progress is asserted.
        bar.drag(bar.width - 1f, bar.height / 2f, bar.width / 2f, bar.height / 2f)
        assertTrue(bar.progress in 40..60)
        // Progress is halved and then scaled so that 100 maps to 65535, all in integer division;
        // for progress 50, 25 * 65535 / 50 gives 32767.
        assertEquals(bar.progress / 2 * 65535 / 50, lamp.lightness)

        val colour = node.requireViewById<View>(R.id.imageNodeColorPicker)
        colour.drag(colour.width / 2f, colour.height / 2f, 0f, colour.height / 2f)  // to the cyan corner
        // A hue of 180 degrees scaled to 16 bits is 180 * 65535 / 360 = 32767, with saturation at
        // its full 65535.
        assertEquals(180 * 65535 / 360 to 65535, lamp.hue to lamp.saturation)

        // The colour-temperature picker is brought up with its button before it is dragged.
        node.requireViewById<View>(R.id.layoutButtonChangeCCTNode).performClick()
        idle()
        val cct = node.requireViewById<View>(R.id.imageNodeCCTPicker)
        cct.drag(cct.width / 2f, cct.height / 2f, cct.width / 2f, -10f)  // to the cool top
        // Dragging past the top edge pins the picker at its coolest end, which the light reports
        // as 6500.
        assertEquals(6500, lamp.temperature)
    }

    @Test
    fun lightMovedRenamedAndReset() {
        val lamp = Lights.provision("Lamp-0001", "Kitchen")
        engine.createGroup("Hall")
        val node = open("Lamp-0001", "Kitchen")
        shadowOf(node).clickMenuItem(R.id.move)
        idle()
        val rooms = ShadowDialog.getLatestDialog().requireViewById<RecyclerView>(R.id.recyclerViewRoomsList)
        val hall = (0 until rooms.childCount).map { rooms.getChildAt(it) }
            .first { it.requireViewById<TextView>(R.id.textViewRoomName).text == "Hall" }
        hall.performClick()
        idle(100)
        // The move empties Kitchen and leaves the light alone in Hall.
        assertEquals(emptyList<String>() to listOf("Lamp-0001"), engine.getGroupComponent("Kitchen") to engine.getGroupComponent("Hall"))
        // After a move the screen starts the room screen for the new room, so the light is
        // reopened under Hall below.
        val next = shadowOf(node).nextStartedActivity
        assertEquals(RoomActivity::class.java.name to "Hall", next.component!!.className to next.getStringExtra(Constants.KEY_GROUP))

        val moved = open("Lamp-0001", "Hall")
        shadowOf(moved).clickMenuItem(R.id.rename)
        idle()
        val rename = ShadowDialog.getLatestDialog() as AlertDialog
        rename.requireViewById<EditText>(android.R.id.edit).setText("Desk")
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(100)
        // Only the part before the dash is replaced, so Lamp-0001 renamed to Desk becomes
        // Desk-0001.
        assertEquals(listOf("Desk-0001"), engine.getGroupComponent("Hall"))

        shadowOf(moved).clickMenuItem(R.id.delete)
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(1000)
        // Deletion is checked three ways: the light is no longer provisioned, the engine lists no
        // devices, and the screen finishes with RESULT_OK.
        assertFalse(lamp.isProvisioned)
        assertEquals(emptyList<String>(), engine.getAllDevices())
        assertTrue(moved.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(moved).resultCode)
    }

    @Test
    fun oneWordNameSavedUnchangedLeavesNoProgress() {
        Lights.provision("Lamp", "Kitchen")
        val node = open("Lamp", "Kitchen")
        shadowOf(node).clickMenuItem(R.id.rename)
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(100)
        // getLatestDialog returns whichever dialog was shown last, so this checks that neither the
        // rename dialog nor any dialog opened after it is left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(listOf("Lamp"), engine.getAllDevices())
    }
}
