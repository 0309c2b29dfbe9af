/*
 * Exercises HomeActivity and its adapters with Robolectric. setUp turns Bluetooth on, grants
 * location and Bluetooth permissions and provisions a Lamp in Kitchen through Lights. tearDown
 * ends the engine controller and clears the lights. The tests switch a room from its row and add a
 * room through CreateRoomActivity. They check that the MeshBLEConnectionWorker job is scheduled
 * once and ended on logout. They also check that GroupsAdapter, RoutinesHorizontalAdapter and
 * RoomSearchAdapter keep their rows right.
 */
package com.renbevia.smartplus.presentation.refactor_view.home

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_ADVERTISE
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.navigation.NavigationView
import com.renbevia.smartplus.R
import com.renbevia.smartplus.data.RoutineBean
import com.renbevia.smartplus.meshbridge.MeshBLEConnectionWorker
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.TLMeshEngine
import com.renbevia.smartplus.presentation.Lights
import com.renbevia.smartplus.presentation.refactor_view.onboarding.OnBoardingActivity
import com.renbevia.smartplus.presentation.refactor_view.preset.RoutinesHorizontalAdapter
import com.renbevia.smartplus.presentation.refactor_view.room.RoomActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.lights.SimulatedLights

/** Home: the rooms list switching the lights, adding a room, the background BLE job and logout. */
@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val engine get() = MeshEngineManager.shared.mEngine

    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The row of a list whose text view `id` shows `text`. */
    private fun row(list: RecyclerView, id: Int, text: String): View =
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.requireViewById<TextView>(id).text == text }

    @Before
    fun setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON)
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, BLUETOOTH_SCAN, BLUETOOTH_CONNECT, BLUETOOTH_ADVERTISE)
        // The tests below reach this light by SimulatedLights.byName("T-Lamp").
        Lights.provision("Lamp", "Kitchen")
    }

    @After
    fun tearDown() {
        TLMeshEngine.getInstance().destroyController()
        SimulatedLights.clear()
    }

    @Test
    fun roomSwitchedFromTheListAndNewRoomListed() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        idle()
        val rooms = home.get().requireViewById<RecyclerView>(R.id.recyclerViewRooms)
        // Turn-off then turn-on on the Kitchen row set the light's onOff to 0, then 1.
        row(rooms, R.id.textViewName, "Kitchen").requireViewById<View>(R.id.rlGroupTurnOff).performClick()
        idle()
        assertEquals(0, SimulatedLights.byName("T-Lamp").onOff)
        row(rooms, R.id.textViewName, "Kitchen").requireViewById<View>(R.id.rlGroupTurnOn).performClick()
        idle()
        assertEquals(1, SimulatedLights.byName("T-Lamp").onOff)

        home.get().requireViewById<View>(R.id.buttonAddRoom).performClick()
        val add = shadowOf(home.get()).nextStartedActivity
        // The intent Home started is used to build CreateRoomActivity by hand.
        val create = Robolectric.buildActivity(CreateRoomActivity::class.java, add).setup().get()
        idle()
        row(create.requireViewById(R.id.recyclerViewFilteredRooms), R.id.textViewRoomName, "Baby Room").performClick()
        idle()
        // Picking a suggested room starts RoomActivity and finishes the create screen.
        assertEquals(RoomActivity::class.java.name, shadowOf(create).nextStartedActivity.component!!.className)
        assertTrue(create.isFinishing)
        home.pause().resume()
        idle()
        // Looked up only after Home is paused and resumed; row throws if the new room is missing.
        row(rooms, R.id.textViewName, "Baby Room")
        assertEquals(listOf("Kitchen", "Baby Room"), engine.getAllGroups())
    }

    @Test
    fun bleJobScheduledAndLogoutLeavesForOnboarding() {
        // WorkManager outlives the test's application: jobs of earlier tests are ended first
        val work = WorkManager.getInstance(app)
        work.cancelAllWorkByTag(MeshBLEConnectionWorker::class.java.name).result.get()
        // A lambda, so each call queries again for the jobs not yet finished.
        val jobs = { work.getWorkInfosByTag(MeshBLEConnectionWorker::class.java.name).get().filterNot { it.state.isFinished } }
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        idle()
        // Opening Home schedules exactly one job.
        assertEquals(1, jobs().size)

        // The header entry logs out: Home finishes and starts onboarding with ifNoClicked true,
        // and the mesh is no longer connected.
        home.get().requireViewById<NavigationView>(R.id.navigationView).getHeaderView(0)
            .requireViewById<View>(R.id.linearOtherHomeExperiences).performClick()
        idle()
        val next = shadowOf(home.get()).nextStartedActivity
        assertEquals(OnBoardingActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("ifNoClicked", false))
        assertTrue(home.get().isFinishing)
        assertFalse(engine.isNetworkConnected())
        home.destroy()
        // Destroying Home leaves no unfinished job.
        assertEquals(emptyList<WorkInfo>(), jobs())
    }

    @Test
    fun bleJobNotDoubledByARelaunch() {
        // the first screen never reaches onDestroy, as when its process is killed
        val work = WorkManager.getInstance(app)
        work.cancelAllWorkByTag(MeshBLEConnectionWorker::class.java.name).result.get()
        // Two Home screens, the first never destroyed, still leave a single active job.
        repeat(2) { Robolectric.buildActivity(HomeActivity::class.java).setup(); idle() }
        assertEquals(1, work.getWorkInfosByTag(MeshBLEConnectionWorker::class.java.name).get().filterNot { it.state.isFinished }.size)
    }

    @Test
    fun listAdaptersKeepTheirRows() {
        val groups = GroupsAdapter(app, arrayListOf("Kitchen"), null)
        val inserted = mutableListOf<Int>()
        groups.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { inserted += positionStart }
        })
        groups.addGroup("Hall")
        // Hall is inserted at position 1, after the one existing row.
        assertEquals(listOf(1), inserted)

        // the routines strip given back the list it was built with, one routine added
        val routines = mutableListOf(RoutineBean(routineName = "Evening"))
        val strip = RoutinesHorizontalAdapter(routines) {}
        routines += RoutineBean(routineName = "Night")
        // The strip is handed the very list object it holds; it must still count both routines.
        strip.setList(routines)
        assertEquals(2, strip.itemCount)
    }

    @Test
    fun roomSearchKnowsATypedRoomOfAnUnsortedList() {
        val rooms = arrayListOf("Office", "Kitchen", "Bedroom", "Attic")
        val search = RoomSearchAdapter(app, rooms, object : RoomSearchAdapter.OnGroupSelected {
            override fun onGroupSelected(groupName: String) {}
        })
        search.filter.filter("Office")
        // The filter publishes its result through the main looper; each pass sleeps 20 ms and
        // idles until the list changes, up to 51 passes.
        for (i in 0..50) if (rooms.size == 4) { Thread.sleep(20); idle() }
        // The adapter narrows the list it was given in place, down to the typed room, although the
        // list is unsorted.
        assertEquals(listOf("Office"), rooms)
    }
}
