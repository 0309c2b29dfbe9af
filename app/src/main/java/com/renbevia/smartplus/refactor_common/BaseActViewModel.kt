/*
 * Every value is read through getters from the shared engine, so this view model keeps no copy of
 * engine state. The only state it owns is the timer job. startCheckReconnecting arms a one-shot
 * timer, and resetCheckReconnecting disarms it and clears the flag. The flag lives in the engine,
 * so every screen observing it sees the same value.
 */
package com.renbevia.smartplus.refactor_common

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renbevia.smartplus.meshmanagement.MeshEngine
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * What every screen watches on the engine: the network health and whether reconnecting has gone on
 * past the threshold. The threshold is reached when the mesh stays unconnected for
 * RECONNECT_THRESHOLD_MS after the check starts.
 */
class BaseActViewModel : ViewModel() {
    private val mEngine: MeshEngine
        get() = MeshEngineManager.shared.mEngine

    /**
     * Each access asks the engine for its flow again rather than caching one here.
     */
    val mNetworkInfoHealthy: Flow<MeshEngine.NetworkInfoHealthy>
        get() = mEngine.observeNetworkHealthy()

    val mReconnectThreshold: Flow<Boolean>
        get() = mEngine.observeReconnectThreshold()

    private var checkReconnectingJob: Job? = null

    /** Starts timing the reconnection, unless it is already timed or the mesh is connected. */
    fun startCheckReconnecting() {
        // A second call while the timer runs does nothing, so repeated calls do not restart the 30
        // s window.
        if (checkReconnectingJob?.isActive == true || mEngine.isNetworkConnected()) return
        checkReconnectingJob = viewModelScope.launch {
            delay(RECONNECT_THRESHOLD_MS)
            // Checked again after the wait: connected at 30 s leaves the flag unset, and a timer
            // cancelled by resetCheckReconnecting never gets here.
            if (!mEngine.isNetworkConnected()) mEngine.setReconnectThreshold(true)
        }
    }

    fun resetCheckReconnecting() {
        checkReconnectingJob?.cancel()
        checkReconnectingJob = null
        // Clears the engine flag even when no timer was running.
        mEngine.setReconnectThreshold(false)
    }

    companion object {
        const val RECONNECT_THRESHOLD_MS = 30_000L
    }
}
