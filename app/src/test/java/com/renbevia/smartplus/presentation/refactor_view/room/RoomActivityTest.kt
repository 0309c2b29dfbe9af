/*
 * Tests the room screen on simulated lights. It covers the master controls that address every
 * light in a room, a single device row, and renaming and deleting an empty room. It also makes
 * direct checks of the adapter, the view model and the control fragment. open passes the room name
 * and whether to show the device list, then lets 3100 ms of main-looper time pass so delayed
 * loading finishes before the test acts.
 */
package com.renbevia.smartplus.presentation.refactor_view.room

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.renbevia.smartplus.R
import com.renbevia.smartplus.presentation.Lights
import com.renbevia.smartplus.presentation.Lights.drag
import com.renbevia.smartplus.presentation.Lights.engine
import com.renbevia.smartplus.presentation.Lights.idle
import com.renbevia.smartplus.presentation.refactor_view.preset.RoutinesActivity
import com.renbevia.smartplus.utils.Constants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The room screen: group controls, the device list, rename and delete, on simulated lights. */
@RunWith(RobolectricTestRunner::class)
class RoomActivityTest {
    @After
    fun tearDown() = Lights.tearDown()

    private fun open(room: String, devices: Boolean = false): RoomActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), RoomActivity::class.java)
            .putExtra(Constants.KEY_GROUP, room).putExtra(Constants.KEY_DEVICE_CLICK, devices)
        return Robolectric.buildActivity(RoomActivity::class.java, intent).setup().get().also { idle(3100) }
    }

    @Test
    fun masterControlsReachEveryLightOfTheRoom() {
        val lights = listOf(Lights.provision("Lamp-0001", "Kitchen"), Lights.provision("Desk-0002", "Kitchen"))
        val room = open("Kitchen")
        room.requireViewById<View>(R.id.grpsDetailsTurnOFF).performClick()
        idle()
        assertEquals(listOf(0, 0), lights.map { it.onOff })
        room.requireViewById<View>(R.id.grpsDetailsTurnON).performClick()
        idle()
        assertEquals(listOf(1, 1), lights.map { it.onOff })

        val bar = room.requireViewById<SeekBar>(R.id.seekBarRoom)
        bar.drag(bar.width - 1f, bar.height / 2f, bar.width / 2f, bar.height / 2f)
        assertTrue(bar.progress in 40..60)
        // Both lights get the same level from the same integer formula, progress halved and then
        // scaled to 65535; progress 60 gives 30 * 65535 / 50 = 39321.
        assertEquals(List(2) { bar.progress / 2 * 65535 / 50 }, lights.map { it.lightness })

        val colour = room.requireViewById<View>(R.id.imageColorPicker)
        // The colour picker is selected with its button before it is dragged.
        room.requireViewById<View>(R.id.layoutButtonChangeColor).performClick()
        idle()
        colour.drag(colour.width / 2f, colour.height / 2f, 0f, colour.height / 2f)  // to the cyan corner
        assertEquals(List(2) { 180 * 65535 / 360 }, lights.map { it.hue })
        assertEquals(List(2) { 65535 }, lights.map { it.saturation })

        room.requireViewById<View>(R.id.layoutButtonChangeCCT).performClick()
        idle()
        val cct = room.requireViewById<View>(R.id.imageCCTPicker)
        cct.drag(cct.width / 2f, cct.height / 2f, cct.width / 2f, -10f)  // to the cool top
        assertEquals(listOf(6500, 6500), lights.map { it.temperature })

        // The preset button opens the routines screen in its group mode and names this room.
        room.requireViewById<View>(R.id.btnPresetMaster).performClick()
        val presets = shadowOf(room).nextStartedActivity
        assertEquals(RoutinesActivity::class.java.name, presets.component!!.className)
        assertEquals("useType" to "Kitchen", presets.getStringExtra("pageType") to presets.getStringExtra("groupName"))
    }

    @Test
    fun deviceListSwitchesOneLight() {
        val lamp = Lights.provision("Lamp-0001", "Kitchen")
        val desk = Lights.provision("Desk-0002", "Kitchen")
        val room = open("Kitchen", devices = true)
        val list = room.requireViewById<RecyclerView>(R.id.recyclerViewDevices)
        // Rows are found by name rather than by position, since the order of the list is not
        // asserted.
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.requireViewById<TextView>(R.id.textViewDeviceName).text == "Desk-0002" }
        row.requireViewById<View>(R.id.rlNodeTurnOff).performClick()
        idle()
        // Only the Desk row was used, so the lamp must stay on.
        assertEquals(1 to 0, lamp.onOff to desk.onOff)
        row.requireViewById<View>(R.id.rlNodeTurnOn).performClick()
        idle()
        assertEquals(1 to 1, lamp.onOff to desk.onOff)
    }

    @Test
    fun emptyRoomRenamedThenDeleted() {
        Lights.provision("Lamp-0001", "Kitchen")
        // Hall stays empty, while Kitchen holds the only light and must survive both the rename
        // and the delete.
        engine.createGroup("Hall")
        val room = open("Hall")
        shadowOf(room).clickMenuItem(R.id.rename_room)
        idle()
        val rename = ShadowDialog.getLatestDialog() as AlertDialog
        rename.requireViewById<EditText>(android.R.id.edit).setText("Den")
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The renamed room keeps Hall's place after Kitchen in the engine's group list.
        assertEquals(listOf("Kitchen", "Den"), engine.getAllGroups())
        assertEquals("Den", room.requireViewById<TextView>(R.id.textViewName).text)

        shadowOf(room).clickMenuItem(R.id.delete_room)
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(100)
        assertEquals(listOf("Kitchen"), engine.getAllGroups())
        assertTrue(room.isFinishing)
        // Deleting the room finishes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(room).resultCode)
    }

    @Test
    fun deviceListGivenBackItsOwnList() {
        val nodes = arrayListOf("Lamp-0001")
        val adapter = NodeListAdapter(nodes, null)
        nodes += "Desk-0002"
        // The adapter was handed this same list object, so setData gets its own list back after
        // the list has grown. Two items must remain, which fails if the adapter empties its list
        // before reading the new contents from it.
        adapter.setData(nodes)
        assertEquals(2, adapter.itemCount)
    }

    @Test
    fun uploadedNetworkFileReportsTheDeleteDone() {
        val model = RoomViewModel(RuntimeEnvironment.getApplication())
        // The view model treats a success reply to the network file upload as the end of a delete,
        // and posts true with 0 as the result.
        model.responseSuccess("putNetworkFile", null)
        idle()
        assertEquals(true to 0, model.mDelete.value)
    }

    @Test
    fun controlsLeftBeforeTheLightsAnswer() {
        Lights.provision("Lamp-0001", "Kitchen")
        val screen = open("Kitchen").supportFragmentManager
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.currentThread().uncaughtExceptionHandler
        // Work run during idle can crash either by throwing out of idle or by reaching the
        // thread's uncaught handler. Both kinds of crash are collected, and the old handler is
        // restored in finally.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            // the controls shown, then replaced and kept on the back stack while the lights are read
            screen.beginTransaction().add(android.R.id.content, MasterControlFragment()).commitNow()
            // Replacing the fragment and keeping it on the back stack destroys its view while the
            // fragment itself stays alive, which is the state in which late answers from the
            // lights arrive.
            screen.beginTransaction().replace(android.R.id.content, Fragment()).addToBackStack(null).commit()
            screen.executePendingTransactions()
            // Runs the main looper for the same 3100 ms that open allows, so delayed work started
            // by the controls comes due after their view is gone.
            runCatching { idle(3100) }.onFailure { crashes += it }
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = handler
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
