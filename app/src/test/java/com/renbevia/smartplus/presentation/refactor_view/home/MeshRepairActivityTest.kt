/*
 * Checks the mesh repair screen against two simulated lights in one room, one of them set to a
 * different key-refresh phase. The screen is opened and given time to settle, then the check
 * button is clicked. After the check has had time to run, the test reads the advice text, the
 * broken-device list and the reset button.
 */
package com.renbevia.smartplus.presentation.refactor_view.home

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renbevia.smartplus.R
import com.renbevia.smartplus.presentation.Lights
import com.renbevia.smartplus.presentation.Lights.idle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Network analysis on simulated lights: a light out of key-refresh phase is found and listed. */
@RunWith(RobolectricTestRunner::class)
class MeshRepairActivityTest {
    @After
    fun tearDown() = Lights.tearDown()

    @Test
    fun checkingListsTheLightOutOfPhase() {
        Lights.provision("Lamp-0001", "Kitchen")
        // Only this light is moved to phase 2, so it alone must appear in the broken-device list.
        Lights.provision("Desk-0002", "Kitchen").phase = 2
        val repair = Robolectric.buildActivity(MeshRepairActivity::class.java).setup().get()
        idle(100)
        // The check starts only on this click, and the two seconds of idle after it give the check
        // time to finish before anything is read.
        repair.requireViewById<View>(R.id.btn_checking).performClick()
        idle(2000)
        assertEquals(repair.getString(R.string.repair_advice_device_phase_incorrect),
            repair.requireViewById<TextView>(R.id.tvCheckingAdvise).text.toString())
        val list = repair.requireViewById<RecyclerView>(R.id.rcBrokenDevices)
        assertEquals(listOf("Desk-0002"), (0 until list.childCount).map {
            list.getChildAt(it).requireViewById<TextView>(R.id.textViewDeviceName).text.toString()
        })
        assertEquals(View.VISIBLE, repair.requireViewById<View>(R.id.btn_reset_network).visibility)
    }
}
