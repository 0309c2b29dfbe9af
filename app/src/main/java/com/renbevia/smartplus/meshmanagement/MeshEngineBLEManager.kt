/*
 * Routes BLE scanning and unprovisioned OTA upgrades to one of two assistant singletons. Scans go
 * to the Cypress or Telink assistant depending on the active mesh engine type, and upgrades
 * depending on the device's category. observeBLEManagerChanged registers one set of callbacks on
 * both assistants, so results arrive whichever side is active. A scan runs under a timed coroutine
 * that restarts itself while isScan stays true, and stopBLEScan clears that flag. mCurrentDevice,
 * set when an upgrade starts, tells stopUnProvisionedOTAUpgrade which assistant to stop.
 */
package com.renbevia.smartplus.meshmanagement

import androidx.lifecycle.LifecycleOwner
import com.renbevia.smartplus.telinkutility.LEDBleDevice
import com.renbevia.smartplus.utils.LogUtil
import com.telink.ota.fundation.StatusCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class MeshEngineBLEManager {

    companion object {
        // Read both as shared and getShared().
        @get:JvmName("sharedManager")
        val shared: MeshEngineBLEManager by lazy {
            MeshEngineBLEManager()
        }

        fun getShared() = shared
    }

    var mCyBLEAssistant: CypressEngineBLEAssistant
    var mTeBLEAssistant: TeLinkEngineBLEAssistant = TeLinkEngineBLEAssistant.shared

    var mCurrentDevice: LEDBleDevice? = null

    private var isScan: Boolean = false
    /**
     * Handle of the running scan-timer coroutine; replaced on each real start and cancelled by
     * stopBLEScan.
     */
    private var scanTimer: Job? = null

    /**
     * Main-thread scope with a SupervisorJob, so a child that times out or is cancelled does not
     * cancel the scope, and later launches still run.
     */
    var job: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    init {
        mCyBLEAssistant = CypressEngineBLEAssistant.shared
    }


    fun observeBLEManagerChanged(
        targetObject: LifecycleOwner,
        onDeviceFound: (status: MeshEngineBLEAssistant.BleScanStatus, device: LEDBleDevice) -> Unit,
        upgradeStatusHandler: (MeshEngineBLEAssistant.BLEOTAStatus , Int, StatusCode?) -> Unit,
        showResetDialog: (() -> Unit)? = null
    ) {
        mTeBLEAssistant.observeAssistantChanged(targetObject, onDeviceFound, upgradeStatusHandler, showResetDialog)
        mCyBLEAssistant.observeAssistantChanged(targetObject, onDeviceFound, upgradeStatusHandler, showResetDialog)
    }

    fun removeObserver(targetObject: LifecycleOwner) {
        mTeBLEAssistant.removeObserver(targetObject)
        mCyBLEAssistant.removeObserver(targetObject)
    }

    fun startBLEScan() {
        LogUtil.e("scanning? [isScan:$isScan]")
        // A second call while already scanning only logs, so this method never starts a second
        // timer alongside the first.
        if (!isScan) {
            isScan = true
            scanTimer = job.launch {
                // With a 30 s limit around a 1 s delay plus a 60 s delay, the block cannot finish
                // normally: it ends by timeout about 30 s after launch, unless it is cancelled
                // earlier.
                withTimeout(30 * 1000) {
                    delay(1000)
                    LogUtil.e("start scan [isScan:$isScan]")
                    if (MeshEngineManager.shared.mEngine is CypressEngine) {
                        mCyBLEAssistant.startScan()
                    } else {
                        mTeBLEAssistant.startScan()
                    }
                    delay( (1  * 60 * 1000) )
                }
            }

            // The timeout expires before the inner delay, so a still-active scan is restarted periodically
            scanTimer?.invokeOnCompletion { exception ->
                if (exception != null) {
                    LogUtil.e(exception)
                    // Only a timeout restarts the scan; stopBLEScan clears isScan before
                    // cancelling, so its cancellation is ignored. stopBLEScan resets isScan, which
                    // lets the following startBLEScan pass its guard.
                    if (exception is TimeoutCancellationException && isScan) {
                        LogUtil.e("reScan[isScan:$isScan]")
                        stopBLEScan()
                        startBLEScan()
                    }
                }
                else {
                    LogUtil.e("Scan completed normally or canceled [isScan:$isScan]")
                }
            }
        }
        else {
            LogUtil.e("We've started scanning [isScan:$isScan]")
        }
    }

    /**
     * Waits 1 s before dispatching, and the Cypress path receives null instead of versionCode.
     * Other categories start nothing, but mCurrentDevice is still replaced.
     */
    fun startUnprovisionedOTAUpgrade(fileName: String, ledBleDevice: LEDBleDevice, versionCode: ByteArray?) {
        mCurrentDevice = ledBleDevice
        job.launch {
            delay(1000)
            when (ledBleDevice.deviceCategory) {
                MeshEngineBLEAssistant.BLEDeviceCategory.CYPRESS -> {
                    mCyBLEAssistant.startOTAUpgrade(fileName, ledBleDevice, null)
                }
                MeshEngineBLEAssistant.BLEDeviceCategory.TELINK -> {
                    mTeBLEAssistant.startOTAUpgrade(fileName, ledBleDevice, versionCode)
                }
                else -> {}
            }
        }
    }

    fun stopBLEScan(needToAutoConnect: Boolean? = true) {
        // Cleared before the cancel below so the completion handler sees false and does not start
        // a new scan.
        isScan = false
        scanTimer?.cancel("Custom exception: stop scanning")
        // The assistant's stop call is dispatched to the main thread rather than made inline, so
        // it may run after this method has returned.
        job.launch(Dispatchers.Main) {
            if (MeshEngineManager.shared.mEngine is CypressEngine) {
                mCyBLEAssistant.stopScan()
            } else {
                mTeBLEAssistant.stopScan(needToAutoConnect)
            }
        }
        LogUtil.e("stop scanning [isScan:$isScan]")
    }

    fun stopUnProvisionedOTAUpgrade() {
        // If no upgrade was started, mCurrentDevice is null and this falls through to the empty
        // branch.
        when (mCurrentDevice?.deviceCategory) {
            MeshEngineBLEAssistant.BLEDeviceCategory.CYPRESS -> {
                mCyBLEAssistant.stopOTAUpgrade()
            }
            MeshEngineBLEAssistant.BLEDeviceCategory.TELINK -> {
                mTeBLEAssistant.stopOTAUpgrade()
            }
            else -> {}
        }
    }

}
