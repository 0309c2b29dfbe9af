/*
 * Runs firmware over-the-air updates for mesh components and sends the results to observers tied
 * to a lifecycle. Each observeOTAChanged call adds one entry at the same index to four parallel
 * lists, so the lists must stay aligned, and removeObserver drops destroyed entries from all four
 * together. connectComponent asks for a device version and passes either the data or a two-byte
 * failure marker to each version receiver. startOtaUpgrade picks a Telink or Cypress path by BLE
 * name, and both paths report status and percent through onOTAUpgradeStatus. stopOtaUpgrade
 * cancels a pending delayed Cypress start and stops both OTA managers.
 */
package com.renbevia.smartplus.meshmanagement

import android.bluetooth.BluetoothDevice
import android.os.Handler
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.cypress.le.mesh.meshcore.MeshNativeHelper
import com.evbenia.meshenginelib.apihelper.ICyMeshDataEncryptionDecryption
import com.evbenia.meshenginelib.apihelper.MeshOTAHelper
import com.evbenia.meshenginelib.apihelper.OnOtaEventCallback
import com.evbenia.meshenginelib.manager.CyMeshOtaManager
import com.evbenia.meshenginelib.manager.MeshDeviceManager
import com.evbenia.meshenginelib.manager.MeshVersionRequestManager
import com.google.gson.Gson
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.logfile.FileWrite
import java.io.File

class TeLinkEngineOTA : MeshEngineOTA() {
    /**
     * Holds the Handler for the delayed Cypress start so stopOtaUpgrade can cancel it; a new one
     * replaces it each time a Cypress import succeeds.
     */
    var delayHandler: Handler? = null

    /**
     * Relies on index x pointing to the same observer in mOTAObservers and
     * mOtaUpgradeStatusHandlerList. Handlers whose owner is DESTROYED are skipped here but stay in
     * the lists until removeObserver runs.
     */
    private fun onOTAUpgradeStatus(status: Int, percentComplete: Int) {
        for (x in 0 until mOTAObservers.size) {
            val observer = mOTAObservers[x]
            val handler = mOtaUpgradeStatusHandlerList[x]
            val osLifecycle = observer.lifecycle
            if (osLifecycle.currentState != Lifecycle.State.DESTROYED) {
                handler.invoke(status, percentComplete)
            }
        }
    }

    override fun connectComponent(componentName: String) {
        super.connectComponent(componentName)
        // The callback walks every registered receiver by index. The device argument is always
        // null, and bleName is passed in the version slot.
        MeshVersionRequestManager.getDeviceVersion(componentName) { status, data, version, bleName ->
            LogUtil.d("received TL device version $status   $version      $bleName")
            if (mOTAObservers.size > 0) {
                for (x in 0 until mOTAObservers.size) {
                    val handler = mDeviceVersionReceiverList[x]
                    val observer = mOTAObservers[x]
                    // On failure, a version string of "timeout" selects the timeout marker and any
                    // other value selects the ordinary marker; these branches call the handler
                    // without checking the lifecycle state.
                    if (status) {
                        val lifecycle = observer.lifecycle
                        if (lifecycle.currentState != Lifecycle.State.DESTROYED) {
                            handler.invoke(null, bleName, data)
                        }
                    } else when (version) {
                        "timeout" -> {
                            handler.invoke(null, bleName, FAILED_TIME_OUT_BYTE_ARRAY)
                        }

                        else -> {
                            handler.invoke(null, bleName, FAILED_ORDINARY_BYTE_ARRAY)
                        }
                    }
                }
            }
        }
    }

    override fun observeOTAChanged(
        observer: LifecycleOwner,
        otaUpgradeStatusHandler: ((status: Int, percentComplete: Int) -> Unit)?,
        deviceVersionReceiver: ((device: BluetoothDevice?, version: String, data: ByteArray?) -> Unit)?,
        otaDeviceConnectionHandler: ((ConnectionStatus: Int) -> Unit)?
    ) {
        // Registering the same owner twice is ignored, so its first handlers stay in place. Null
        // handlers become no-op lambdas, so each list gets exactly one entry per observer and the
        // indices stay matched.
        if (!mOTAObservers.contains(observer)) {
            mOTAObservers.add(observer)
            mOtaUpgradeStatusHandlerList.add(otaUpgradeStatusHandler ?: { _, _ -> })
            mDeviceVersionReceiverList.add(
                deviceVersionReceiver ?: { _, _, _ -> }
            )
            mOtaDevConnHandlerList.add(otaDeviceConnectionHandler ?: { _ -> })
        }
    }

    override fun removeObserver(targetObject: LifecycleOwner) {
        // Walks backwards so that removeAt does not shift entries not yet visited; the same index
        // is removed from all four lists to keep them aligned.
        for (x in mOTAObservers.size - 1 downTo 0) {
            val observer = mOTAObservers[x]
            val lifecycle = observer.lifecycle
            if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
                LogUtil.e("remove Observer")
                mOTAObservers.removeAt(x)
                mOtaUpgradeStatusHandlerList.removeAt(x)
                mDeviceVersionReceiverList.removeAt(x)
                mOtaDevConnHandlerList.removeAt(x)
            }
        }
    }

    override fun startOtaUpgrade(componentName: String, fileName: String, bleName: String) {
        // An unknown component name does nothing at all and no status is reported to observers.
        val component = MeshDeviceManager.getDeviceByName(componentName)
        if (component != null) {
            // Telink devices are recognised by their BLE name; anything else goes through the Cypress OTA path
            if (bleName.contains("T-") || bleName.contains("SigMesh")) {
                LogUtil.e("startOtaUpgrade -> Telink")
                FileWrite.instance.save("startOtaUpgrade -> Telink", FileWrite.Level.INFO)
                // Reads the whole firmware file into memory. FAILED forwards the library's last
                // progress value as the percent, while SUCCESS always reports 100.
                MeshOTAHelper.startOta(component, File(fileName).readBytes()) { eventType, process ->
                    when (eventType) {
                        MeshOTAHelper.EventType.SUCCESS -> {
                            FileWrite.instance.save("Telink FirmwareUpdateSuccess", FileWrite.Level.INFO)
                            onOTAUpgradeStatus(MeshOTAState.OTA_UPGRADE_STATUS_COMPLETED.getValue(), 100)
                        }

                        MeshOTAHelper.EventType.FAILED -> {
                            FileWrite.instance.save("Telink FirmwareUpdateError", FileWrite.Level.INFO)
                            onOTAUpgradeStatus(MeshOTAState.OTA_UPGRADE_STATUS_DISCONNECTED.getValue(), process)
                        }

                        MeshOTAHelper.EventType.PROGRESS -> {
                            onOTAUpgradeStatus(MeshOTAState.OTA_UPGRADE_STATUS_IN_PROGRESS.getValue(), process)
                        }
                    }
                }
            } else {
                LogUtil.e("startOtaUpgrade -> Cypress")
                // The current engine's network is exported and then imported into CypressEngine
                // before the Cypress OTA can run. An empty export is reported as a disconnect with
                // 0%.
                MeshEngineManager.shared.getMEngine().exportNetworkFile { meshCommand, jsonString ->
                    if (jsonString.isNotEmpty()) {
                        // The exported JSON is imported into CypressEngine, and the import status
                        // decides whether the Cypress OTA is scheduled.
                        CypressEngine.mInstance.importNetworkFile(jsonString) { command, status ->
                            LogUtil.d("ota start for the state is $status")
                            FileWrite.instance.save("startOtaUpgrade -> Cypress", FileWrite.Level.INFO)
                            // Only status 0 counts as a successful import; any other status is
                            // reported as disconnected with 0%.
                            if (status == 0) {
                                // Handler() with no arguments binds to the calling thread's
                                // Looper, so this callback must run on a thread that has one.
                                delayHandler = Handler()
                                // The Cypress OTA starts 7000 ms after a successful import, and
                                // stopOtaUpgrade can cancel it during that window. The firmware
                                // file is read when the delay ends, not when it is scheduled.
                                delayHandler?.postDelayed({
                                    CyMeshOtaManager.startOta(componentName, File(fileName).readBytes(),
                                        object : ICyMeshDataEncryptionDecryption {
                                            // Encrypts through the native mesh helper and logs the
                                            // result as JSON before returning it to
                                            // CyMeshOtaManager.
                                            override fun encryption(key: String, data: ByteArray, length: Int): ByteArray {
                                                val result = MeshNativeHelper.meshClientOTADataEncrypt(key,
                                                    data,
                                                    length
                                                )
                                                LogUtil.e(Gson().toJson(result))
                                                return result
                                            }

                                            // Decrypts through the native mesh helper, mirroring
                                            // encryption, and logs the result as JSON before
                                            // returning it.
                                            override fun decryption(key: String, data: ByteArray, length: Int): ByteArray {
                                                val result = MeshNativeHelper.meshClientOTADataDecrypt(key, data,
                                                    length
                                                )
                                                LogUtil.e(Gson().toJson(result))
                                                return result
                                            }
                                        }, object : OnOtaEventCallback {
                                            override fun onProcess(process: Int, total: Int) {
                                                // For example, process 512 of total 2048 gives 25.0,
                                                // which is reported as 25. With total 0, Float
                                                // division yields Infinity, which becomes
                                                // Int.MAX_VALUE, or NaN when process is also 0,
                                                // which becomes 0.
                                                val percent = (process / total.toFloat()) * 100
                                                LogUtil.e("OTAonProcess---> ${percent}")
                                                onOTAUpgradeStatus(MeshOTAState.OTA_UPGRADE_STATUS_IN_PROGRESS.getValue(), percent.toInt())
                                            }

                                            override fun onSuccess() {
                                                FileWrite.instance.save("Cypress FirmwareUpdateSuccess", FileWrite.Level.INFO)
                                                LogUtil.e("OTAonSuccess--->Success")
                                                onOTAUpgradeStatus(MeshOTAState.OTA_UPGRADE_STATUS_COMPLETED.getValue(), 100)
                                            }

                                            override fun onFailed(msg: String) {
                                                FileWrite.instance.save("Cypress FirmwareUpdateError", FileWrite.Level.INFO)
                                                LogUtil.e("OTAonFailed---> $msg")
                                                // Cypress failures always report 0%, whatever
                                                // progress had been reached, and the message goes
                                                // only to the logs.
                                                onOTAUpgradeStatus(MeshOTAState.OTA_UPGRADE_STATUS_DISCONNECTED.getValue(), 0)
                                            }
                                        })
                                }, 7000)
                            } else {
                                onOTAUpgradeStatus(MeshOTAState.OTA_UPGRADE_STATUS_DISCONNECTED.getValue(), 0)
                            }
                        }
                    } else {
                        onOTAUpgradeStatus(MeshOTAState.OTA_UPGRADE_STATUS_DISCONNECTED.getValue(), 0)
                    }
                }
            }
        }
    }

    override fun stopOtaUpgrade() {
        // Clears the pending delayed start first, then stops both OTA managers, whichever path was
        // used.
        delayHandler?.removeCallbacksAndMessages(null)
        MeshOTAHelper.stopOta()
        CyMeshOtaManager.stopOta()
    }

    companion object {
        /**
         * Passed as the data argument to version receivers when a version request fails: [-1, -1]
         * for a timeout and [-1, -2] for any other failure.
         */
        val FAILED_TIME_OUT_BYTE_ARRAY = byteArrayOf(-1, -1)
        val FAILED_ORDINARY_BYTE_ARRAY = byteArrayOf(-1, -2)

        /**
         * Created lazily on first access; the public constructor still allows other instances,
         * each with its own delayHandler.
         */
        val shared: TeLinkEngineOTA by lazy {
            TeLinkEngineOTA()
        }
    }
}
