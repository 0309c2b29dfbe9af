/*
 * Runs BLE firmware updates for mesh devices that are not yet provisioned, as a singleton helper.
 * startOta looks up the scanned device by UUID, validates it and connects. The connected callback
 * then calls handlerOta, which derives a mic with aes and starts the transfer. Version, progress
 * and end events from the Device callback are posted through eHandler to the caller's callback,
 * and the end event also clears the per-run state. onInit must run before startOta, because it
 * creates otaDevice and registers the state callback.
 */
package com.evbenia.meshenginelib.manager

import android.os.Handler

import com.evbenia.meshenginelib.apihelper.BaseHelper
import com.evbenia.meshenginelib.apihelper.MeshDeviceSearchHelper
import com.evbenia.meshenginelib.apihelper.UnProvisionHelper
import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.telinkotabase.DeviceType
import com.evbenia.meshenginelib.telinkotabase.DualDevice
import com.telink.ble.mesh.core.ble.UUIDInfo
import com.telink.ble.mesh.foundation.Event
import com.telink.ble.mesh.foundation.EventListener
import com.telink.ota.ble.Device
import com.telink.ota.ble.UuidInfo
import com.telink.ota.fundation.OtaSetting
import com.telink.ota.fundation.StatusCode
import com.telink.ota.fundation.VersionSetting
import com.telink.ota.util.Arrays

import java.util.UUID

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 *
 * 待配网智能设备Ota
 *
 **/
object UnProvisionOtaManager : BaseHelper() {

    /**
     * Runnables posted here run on the looper of the thread that first initializes this object, so
     * every caller notification arrives on that one thread.
     */
    private val eHandler = Handler()

    /**
     * Key handed to aes in handlerOta. It is byte-reversed there before use, so its length must
     * stay a valid AES key size.
     */
    private val OTA_KEY = byteArrayOf(
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00
    )

    /**
     * Created in onInit. startOta and onRelease assume it exists, while stopOta checks
     * isInitialized first.
     */
    private lateinit var otaDevice: Device

    private var onUnProvisionOtaCallback: OnUnProvisionOtaCallback? = null

    private var dualDevice: DualDevice? = null

    private var fwData: ByteArray? = null

    /**
     * Ends a run. It drops queued posts so a stale start or progress cannot reach a later caller.
     * It also clears the callback and inputs, so a later connection cannot restart OTA.
     */
    private fun releaseData() {
        eHandler.removeCallbacksAndMessages(null)
        versionSetting = null
        dualDevice = null
        fwData = null
        onUnProvisionOtaCallback = null
    }

    private var versionSetting: VersionSetting? = null


    private var mDeviceStateCallback: Device.DeviceStateCallback =
        object : Device.DeviceStateCallback {
            override fun onDeviceVersion(oldVersion: String, cloudVersion: String) {
                dispatchOnStart(oldVersion, cloudVersion)
            }

            override fun onOtaProgressUpdate(progress: Int) {
                LogHelper.d(TAG, "onOtaProgressUpdate: $progress")
                dispatchOnProgress(progress)
            }

            override fun onConnectionStateChange(device: Device, state: Int) {
                // 2: connected, 0 / 3: disconnected
                val isConnected = state == Device.STATE_CONNECTED
                LogHelper.i(TAG, "onConnectionStateChange: $state $isConnected")
                if (state == Device.STATE_CONNECTED) {
                    // A connection starts the transfer only while a validated device is set, which
                    // is between startOta and releaseData.
                    if (dualDevice != null) {
                        handlerOta()
                    }
                } else
                    if ((state == Device.STATE_DISCONNECTED) || (state == 3)) {
                        // Any disconnect, including one during a transfer, reports a failed end
                        // with FAIL_UNCONNECTED.
                        dispatchOnEnd(false, StatusCode.FAIL_UNCONNECTED)
                    }
            }

            override fun onOtaStateChanged(device: Device, statusCode: StatusCode) {
                LogHelper.i(
                    TAG,
                    "onOtaStateChanged 0x"
                            + Integer.toString(statusCode.code, 16)
                            + ' '
                            + statusCode.desc
                            + " isComplete->" + statusCode.isComplete
                            + " isFailed->" + statusCode.isFailed
                )
                // Only terminal statuses end the run. A run counts as success only when the code
                // equals SUCCESS, so any other complete code is reported as a failure.
                if (statusCode.isComplete || statusCode.isFailed) {
                    if (statusCode.code == StatusCode.SUCCESS.code) {
                        dispatchOnEnd(true, statusCode)
                    } else {
                        dispatchOnEnd(false, statusCode)
                    }

                }
            }
        }

    private fun dispatchOnEnd(isSuccess: Boolean, msg: StatusCode) {
        LogHelper.w("isSuccess ->" + isSuccess + " meg->" + msg
                + "  onUnProvisionOtaCallback->" + (onUnProvisionOtaCallback != null)
                + " eHandler->" + (eHandler != null))
        eHandler.post {
            // The callback runs before releaseData because releaseData nulls it. releaseData also
            // removes posts still queued behind this runnable.
            onUnProvisionOtaCallback?.onEnd(isSuccess, msg)
            releaseData()
        }
    }

    private fun dispatchOnStart(deviceVersion: String, cloudVersion: String) {
        eHandler.post {
            onUnProvisionOtaCallback?.onStart(deviceVersion, cloudVersion)
        }
    }

    private fun dispatchOnProgress(progress: Int) {
        eHandler.post {
            onUnProvisionOtaCallback?.onProgress(progress)
        }
    }

    fun startOta(
        uuid: UUID,
        data: ByteArray, versionCode: ByteArray?, callback: OnUnProvisionOtaCallback?
    ) {
        checkInit()
        // With a version code, the version is read from the firmware version characteristic of the
        // device info service. Without one, versionSetting stays null.
        if (versionCode != null) {
            val versionSetting = VersionSetting()
            versionSetting.serviceUUID = UUIDInfo.SERVICE_DEVICE_INFO
            versionSetting.characteristicUUID = UUIDInfo.CHARACTERISTIC_FW_VERSION
            versionSetting.versionCode = versionCode
            versionSetting.readInterval = 0
            this.versionSetting = versionSetting
        } else {
            this.versionSetting = null
        }
        onUnProvisionOtaCallback = callback
        val deviceInfo = MeshDeviceSearchHelper.getDeviceInfoByUUID(uuid.toString())
        if (deviceInfo != null) {
            // validateDevice yields null for devices it rejects, which ends the run with
            // NOT_SUPPORT.
            dualDevice = UnProvisionHelper.validateDevice(deviceInfo)
            if (dualDevice != null) {
                fwData = data
                // Only the connection starts here. The transfer begins in handlerOta once the
                // connected state arrives.
                otaDevice.connect(dualDevice!!.device)
            } else {
                LogHelper.w(TAG, "unsupport device: " + dualDevice?.deviceUUID)
                dispatchOnEnd(false, StatusCode.NOT_SUPPORT)
            }
        } else {
            LogHelper.w(TAG, "unknown device: " + dualDevice?.deviceUUID)
            dispatchOnEnd(false, StatusCode.UNKNOWN_DEVICE)
        }
    }

    fun handlerOta() {
        val otaSetting = OtaSetting()
        // Only the MESH_UNPROVISIONED type uses the plain OTA service. Any other type, or a null
        // dualDevice, uses the HomeKit OTA service and characteristic.
        if (dualDevice != null && dualDevice!!.deviceType == DeviceType.MESH_UNPROVISIONED.type) {
            otaSetting.serviceUUID = UuidInfo.OTA_SERVICE_UUID
            otaSetting.characteristicUUID = UuidInfo.OTA_CHARACTERISTIC_UUID
        } else {
            otaSetting.serviceUUID = UuidInfo.HOME_KIT_OTA_SERVICE
            otaSetting.characteristicUUID = UuidInfo.HOME_KIT_OTA_CHARACTERISTIC
        }
        var mic: ByteArray? = null
        try {
            // The mic is the device UUID bytes encrypted with OTA_KEY. If encryption throws, mic
            // stays null and the method returns without starting OTA.
            mic = aes(dualDevice?.deviceUUID!!, OTA_KEY)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (mic == null) {
            return
        }
        otaSetting.mic = mic
        // The version read gets the same mic as the transfer.
        versionSetting?.mic = mic
        otaSetting.firmwareData = fwData
        otaSetting.readInterval = 0
        otaDevice.startOta(otaSetting, versionSetting)
    }

    /**
     * Reverses both the key and the data, then encrypts with AES/ECB without padding, so the data
     * must be a multiple of 16 bytes. Example: a 16-byte UUID d0..d15 is encrypted in the order
     * d15..d0, giving a 16-byte result. That result is returned as produced, not reversed back.
     */
    @Throws(Exception::class)
    fun aes(data: ByteArray, key: ByteArray): ByteArray {
        val mKey: ByteArray = Arrays.reverse(key)
        val mData: ByteArray = Arrays.reverse(data)
        val secretKeySpec = SecretKeySpec(mKey, "AES")
        val cipher: Cipher = Cipher.getInstance("AES/ECB/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec)
        return cipher.doFinal(mData)
    }

    fun stopOta() {
        if (::otaDevice.isInitialized) {
            otaDevice.stopOta(true)
        }
        // releaseData clears the callback, so an end event raised by stopping finds no listener.
        releaseData()
    }

    override fun onInit(eventListener: EventListener<String>) {
        // Registering the callback here routes all Device events through the dispatch methods
        // above.
        otaDevice = Device(MeshCore.getInstance().context)
        otaDevice.setDeviceStateCallback(mDeviceStateCallback)
    }

    override fun onRelease(eventListener: EventListener<String>) {
        otaDevice.clearAll(true)
    }

    override fun onEvent(event: Event<String>) {

    }
}
