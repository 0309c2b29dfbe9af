/*
 * Tests routines end to end through their screens, using the ScreenTest helpers to open screens,
 * find rows, type names and wait. Routines are stored in shared preferences as a JSON list under a
 * key built from the current network's name, and the tests read and write that key directly with
 * Gson. A new routine is built by walking from the routines list through the detail, task list and
 * task detail screens. Each result is handed back by hand, and the routine is then run against a
 * simulated light.
 */
package com.renbevia.smartplus.presentation.refactor_view.routine

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.renbevia.smartplus.R
import com.renbevia.smartplus.data.RoutineBean
import com.renbevia.smartplus.data.RoutineTaskBean
import com.renbevia.smartplus.presentation.ScreenTest
import com.renbevia.smartplus.presentation.refactor_view.preset.DeviceSelectorFragment
import com.renbevia.smartplus.presentation.refactor_view.preset.RoutinesActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Routines added, run, edited and deleted through their screens, with the stored list and a simulated light as result. */
@RunWith(RobolectricTestRunner::class)
class RoutinesTest : ScreenTest() {
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    private fun key(): String {
        var network = ""
        // The name is read right after the call returns, so the key is correct only if
        // currentNetwork calls back before it returns; otherwise the key would lack the network
        // name.
        engine.currentNetwork { _, name -> network = name }
        return "RoutineList_$network"
    }

    private fun count(screen: Activity, list: Int) = screen.findViewById<RecyclerView>(list)!!.adapter!!.itemCount

    /** The screen [from] started for a result, opened, with the request code it was started with. */
    private inline fun <reified T : Activity> nextForResult(from: Activity): Pair<T, Int> =
        shadowOf(from).nextStartedActivityForResult.let { open(T::class.java, it.intent).get() to it.requestCode }

    /** Hands the result of a finished screen back to the one that started it. */
    private fun back(from: Pair<Activity, Int>, to: Activity) =
        shadowOf(to).callOnActivityResult(from.second, shadowOf(from.first).resultCode, shadowOf(from.first).resultIntent)

    @Test
    fun routineAddedThroughTheScreensThenRun() {
        val light = lightInRoom("T-Lamp", "AA:00:00:00:00:01", "Lamp")
        val routines = open(RoutinesActivity::class.java)
        routines.get().findViewById<View>(R.id.buttonAddDevice)!!.performClick()
        val detail = next<RoutineDetailActivity>()
        detail.row(R.id.recyclerViewRoutineDetails, 1, R.id.editName).performClick()
        typeName("Evening")
        detail.row(R.id.recyclerViewRoutineDetails, 0).performClick()
        val tasks = nextForResult<RoutineTaskActivity>(detail)
        // The device list fills in later, so its second row is clicked only once both rows are
        // there.
        until { count(tasks.first, R.id.recyclerViewDevices) == 2 }
        tasks.first.row(R.id.recyclerViewDevices, 1).performClick()
        val task = nextForResult<RoutineTaskDetailActivity>(tasks.first)
        task.first.findViewById<View>(R.id.rrDetailsTurnOFF)!!.performClick()
        shadowOf(task.first).clickMenuItem(R.id.mark_as_confirm)
        // Results go back innermost first: task detail to task list, then task list to routine
        // detail, the order in which those screens close.
        back(task, tasks.first)
        back(tasks, detail)
        shadowOf(detail).clickMenuItem(R.id.mark_as_confirm)
        until { detail.isFinishing }

        // The new routine is expected in the list only after a pause and resume of the routines
        // screen.
        routines.pause().resume()
        until { count(routines.get(), R.id.recyclerViewPresets) == 1 }
        routines.get().row(R.id.recyclerViewPresets).performClick()
        // Running the routine must send the off state chosen in the task detail to the light.
        until { light.onOff == 0 }
        assertEquals(0, light.onOff)
    }

    @Test
    fun routineRenamedThenDeleted() {
        val stored = RoutineBean(routineName = "Evening", routineTaskList = mutableListOf(RoutineTaskBean("Lamp", isOff = true, isGroup = false)))
        // The routine is written straight into storage, with commit, so it is stored before the
        // screen reads it.
        prefs.edit().putString(key(), Gson().toJson(listOf(stored))).commit()
        val routines = open(RoutinesActivity::class.java)
        routines.get().row(R.id.recyclerViewPresets, 0, R.id.editRoutine).performClick()
        var detail = next<RoutineDetailActivity>()
        // For a stored routine the name row is at position 2, not at position 1 as for a new
        // routine.
        detail.row(R.id.recyclerViewRoutineDetails, 2, R.id.editName).performClick()
        typeName("Night")
        shadowOf(detail).clickMenuItem(R.id.mark_as_confirm)
        until { detail.isFinishing }
        assertEquals(listOf("Night"), Gson().fromJson(prefs.getString(key(), ""), Array<RoutineBean>::class.java).map { it.routineName })

        routines.pause().resume()
        routines.get().row(R.id.recyclerViewPresets, 0, R.id.editRoutine).performClick()
        detail = next()
        detail.row(R.id.recyclerViewRoutineDetails, 2, R.id.delete).performClick()
        until { detail.isFinishing }
        // Deleting the last routine leaves an empty JSON array under the key rather than removing
        // the key.
        assertEquals("[]", prefs.getString(key(), ""))
    }

    @Test
    fun deviceSelectorLeftWhileItsListLoads() {
        lightInRoom("T-Lamp", "AA:00:00:00:00:01", "Lamp")
        val crashes = mutableListOf<Throwable>()
        // the list is loaded on a worker thread, where a crash of the load is reported
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // The default handler is replaced rather than the current thread's, because the load's
        // crash surfaces on a worker thread; the crash list is synchronized for the same reason.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(crashes) { crashes += e } }
        try {
            val host = open(FragmentActivity::class.java).get().supportFragmentManager
            host.beginTransaction().add(android.R.id.content, DeviceSelectorFragment()).commitNow()
            // The selector's view is destroyed while its load is still running, and the looper is
            // then run for about a second in small steps.
            host.beginTransaction().replace(android.R.id.content, Fragment()).addToBackStack(null).commit()
            host.executePendingTransactions()
            repeat(10) { Thread.sleep(50); idle(100) }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
