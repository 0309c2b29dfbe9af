/*
 * Shared set-up for the screen tests over simulated lights: engine access, looper idling,
 * provisioning into a room, tear-down and a paced drag gesture. provision first switches the
 * shadow Bluetooth adapter on and creates the master group and the room only when they are
 * missing. tearDown clears the process-wide controller and lights, so it belongs after every test.
 */
package com.renbevia.smartplus.presentation

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.TLMeshEngine
import java.time.Duration
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import standin.lights.SimulatedLights
import standin.lights.SimulatedLights.Kind

/** Test set-up shared by the screen tests: lights provisioned into rooms as MeshEngineManagerTest does. */
object Lights {
    val engine get() = MeshEngineManager.shared.mEngine

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Adds a simulated light and provisions it into the room (created if missing) under the mesh name. */
    fun provision(name: String, room: String): SimulatedLights.Light {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON)
        // getAllGroups leaves out the master group, so an empty list means no room exists yet and
        // the master has to come first.
        if (engine.getAllGroups().isEmpty()) engine.createGroup("SYLVANIA_ALL_DEVICE_GROUP")
        if (room !in engine.getAllGroups()) engine.createGroup(room)
        val light = SimulatedLights.addLight("T-$name", "AA:00:00:00:00:0${SimulatedLights.all().size}", Kind.HSL_CTL)
        engine.startScanMeshDevice()
        idle(100)
        engine.provisionDevice(room, UUID.nameUUIDFromBytes(light.deviceUUID), name) { _, _ -> }
        idle(100)
        return light
    }

    private fun pause() {
        // Waits in wall time as well as looper time, because the engine's 370 ms throttle reads
        // the wall clock; 400 ms gets past it.
        Thread.sleep(400)
        idle(400)
    }

    fun tearDown() {
        TLMeshEngine.getInstance().destroyController()
        SimulatedLights.clear()
    }

    /**
     * A finger put down at (x0, y0) of the view, moved to (x1, y1) and lifted, at a hand's pace: while tracking,
     * the engine drops commands closer than 370 ms of wall-clock time. Then the delayed sends run.
     */
    fun View.drag(x0: Float, y0: Float, x1: Float, y1: Float) {
        val t = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0))
        pause()
        // Event times step by 400 ms, matching each pause.
        dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, x1, y1, 0))
        pause()
        dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, x1, y1, 0))
        // Lets the delayed sends that followed the gesture run.
        idle(700)
    }
}
