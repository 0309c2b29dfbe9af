/*
 * Drives the mesh repair screen: the screen observes four lazily built holders, and doChecking and
 * doResetting change them, partly through helper objects that are handed this view model. Every
 * engine call goes through the engine currently held by MeshEngineManager. A reset spans two
 * calls. doResetting goes on only if isResetting is true once currentNetwork has returned.
 * onNetworkConnectSuccessfully then finishes the reset only while that flag is still set.
 */
package com.renbevia.smartplus.presentation.refactor_view.home

import android.app.Application
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renbevia.smartplus.R
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.meshmanagement.MeshEngine
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.MeshState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Network analyzing: checks the connection, the engine's health and each node's key refresh phase,
 * and resets the connection to the network on request.
 */
class MeshRepairViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Each state carries only a string resource id; the advice text is resolved through the
     * application context at every getAdvice call rather than stored.
     */
    enum class RepairState(@StringRes private val advice: Int) {
        IDLE(R.string.repair_advice_idle),
        DEVICE_PHASE_INCORRECT(R.string.repair_advice_device_phase_incorrect),
        MESH_CRASHED(R.string.repair_advice_mesh_crashed),
        MESH_DISCONNECTED(R.string.repair_advice_mesh_disconnected),
        MESH_CONNECTED(R.string.repair_advice_mesh_connected),
        MESH_RESETTING_SUCCESSFULLY(R.string.repair_advice_resetting_successfully),
        MESH_FIXING_SUCCESSFULLY(R.string.repair_advice_fixing_successfully),
        MESH_NETKEY_PHASE_1(R.string.repair_advice_netkey_phase_1);

        fun getAdvice(): String = SmartPlusApplication.appContext.getString(advice)
    }

    /**
     * The four holders are created on first access by the initializer objects passed to lazy; the
     * methods below set them through .value (a Boolean for the progress bar, a RepairState for the
     * UI state).
     */
    val mProgressBarState by lazy(ProgressBarStateInitializer)
    val mToast by lazy(ToastInitializer)
    val mDefectiveDevices by lazy(DefectiveDevicesInitializer)
    val mCurrentUIState by lazy(CurrentUIStateInitializer)

    /** True while the proxy connection to the mesh is up. */
    val mNetConnectivity: Flow<Boolean> = MeshEngineManager.shared.mEngine.mMeshStateFlow.map { it == MeshState.OnConnected }
    /**
     * One mutex per view model instance, so locking it serializes work only within this screen's
     * instance.
     */
    val getNodePhaseMutex = Mutex()
    /**
     * Reset gate: doResetting reads it right after currentNetwork, and
     * onNetworkConnectSuccessfully clears it, so a connect event outside a reset leaves the UI
     * untouched.
     */
    var isResetting = false

    /**
     * A getter, not a stored value, so each use reads whatever engine the manager holds at that
     * moment.
     */
    private val engine get() = MeshEngineManager.shared.mEngine

    /**
     * Used by the screen and by doChecking on the disconnected path; the connect request is issued
     * even when nothing was connected before.
     */
    fun clickReconnect() {
        engine.disconnectNetwork()
        engine.connectNetwork()
    }

    /**
     * Disconnected: reconnects and waits for the connection (DoCheckingMonitor). Connected: a crashed
     * or key-refreshing network is reported, else each node's phase is read and the nodes out of
     * phase are listed.
     */
    suspend fun doChecking() {
        // On the disconnected path the method returns without clearing this, so the spinner stays
        // on while the monitor runs.
        mProgressBarState.value = true
        if (!engine.isNetworkConnected()) {
            mCurrentUIState.value = RepairState.MESH_DISCONNECTED
            clickReconnect()
            // The monitor runs in viewModelScope and is cancelled when the view model is cleared;
            // doChecking returns without waiting for it.
            viewModelScope.launch { DoCheckingMonitor(this@MeshRepairViewModel).check(this) }
            return
        }
        // Captured before the health branch changes the state, so the NORMAL branch can tell a
        // first check from a recovery: MESH_CRASHED before and NORMAL now gives
        // MESH_FIXING_SUCCESSFULLY, IDLE before gives MESH_CONNECTED.
        val before = mCurrentUIState.value
        // CRASHED and NODE_PHASE_ISSUE only set a state; the defective-device and phase checks run
        // on NORMAL alone.
        when (engine.getNetworkHealthy()) {
            MeshEngine.NetworkInfoHealthy.CRASHED -> mCurrentUIState.value = RepairState.MESH_CRASHED
            MeshEngine.NetworkInfoHealthy.NODE_PHASE_ISSUE -> mCurrentUIState.value = RepairState.MESH_NETKEY_PHASE_1
            MeshEngine.NetworkInfoHealthy.NORMAL -> {
                // Runs to completion before the phase check, on the device list the engine returns
                // at this moment.
                AllDefectiveDeviceChecker(this, engine.getAllDevices()).run()
                // A true result leaves mCurrentUIState as it stands; only false leads to the
                // connected or fixed state below.
                if (!DoCheckingIncorrectPhase(this)()) {
                    // all well: after a problem shown before, it is reported as fixed
                    mCurrentUIState.value = if (before == RepairState.IDLE || before == RepairState.MESH_CONNECTED)
                        RepairState.MESH_CONNECTED else RepairState.MESH_FIXING_SUCCESSFULLY
                }
            }
        }
        // Reached on every connected path, so the spinner clears after CRASHED, NODE_PHASE_ISSUE
        // and NORMAL alike.
        mProgressBarState.value = false
    }

    /** Drops and rebuilds the connection to the current network; onNetworkConnectSuccessfully ends it. */
    fun doResetting() {
        // onNetworkConnectSuccessfully is what turns this off again once the rebuilt connection is
        // up.
        mProgressBarState.value = true
        // isResetting is read right after this call, so the reset proceeds only if the flag is
        // true once currentNetwork returns.
        engine.currentNetwork(DoResettingCallback(this))
        if (!isResetting) return
        // Order is disconnect, close, mark health NORMAL, then connect, so the rebuilt connection
        // does not start under an earlier CRASHED mark.
        engine.disconnectNetwork()
        engine.closeNetwork()
        engine.setNetworkHealthy(MeshEngine.NetworkInfoHealthy.NORMAL)
        engine.connectNetwork()
    }

    fun onNetworkConnectSuccessfully() {
        // Ignored outside a reset, so ordinary reconnects do not show the reset message; the flag
        // is cleared first, so a second connect event does nothing.
        if (!isResetting) return
        isResetting = false
        mCurrentUIState.value = RepairState.MESH_RESETTING_SUCCESSFULLY
        mProgressBarState.value = false
    }
}
