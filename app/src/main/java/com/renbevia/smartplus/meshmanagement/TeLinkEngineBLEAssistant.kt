/*
 * Turns Telink mesh engine scan results into LEDBleDevice reports and drives unprovisioned OTA
 * upgrades, passing both to lifecycle-bound observers. The singleton registers itself with
 * MeshCore for scan and OTA events. performed receives each found device, classifies its
 * advertisement through toDualDevice and hands the result to every observer that is not destroyed.
 * Observers live in three parallel lists that share one index per owner, so
 * observeAssistantChanged and removeObserver must add and remove in all three together. Scans
 * start and stop through TLMeshEngine, while OTA progress from UnProvisionOtaManager is relayed
 * through upGradeChanged.
 */
package com.renbevia.smartplus.meshmanagement

import android.bluetooth.BluetoothDevice
import android.os.ParcelUuid
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.manager.OnUnProvisionOtaCallback
import com.evbenia.meshenginelib.manager.UnProvisionOtaManager
import com.renbevia.smartplus.telinkutility.LEDBleDevice
import com.renbevia.smartplus.utils.AppTools
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.logfile.FileWrite
import com.telink.ble.mesh.core.ble.MeshScanRecord
import com.telink.ble.mesh.foundation.Event
import com.telink.ble.mesh.foundation.EventListener
import com.telink.ble.mesh.foundation.event.GattOtaEvent
import com.telink.ble.mesh.foundation.event.ScanEvent
import com.telink.ota.fundation.StatusCode
import java.nio.ByteBuffer
import java.util.UUID

class TeLinkEngineBLEAssistant : MeshEngineBLEAssistant(), EventListener<String> {

    private val TAG = "TeLink"

    private val OTA_KEY: ByteArray = ByteArray(16)

    /**
     * Index i of this list, mScanDeviceChangedList and mOTAUpgradeChangedList belongs to the same
     * owner. The three lists must stay the same length, because the notify loops index the handler
     * lists by the observer count.
     */
    private val mObservers = mutableListOf<LifecycleOwner>()
    private val mScanDeviceChangedList = mutableListOf<((BleScanStatus, LEDBleDevice) -> Unit)>()
    private val mOTAUpgradeChangedList = mutableListOf<((BLEOTAStatus, Int, StatusCode) -> Unit)>()


    /**
     * Registration runs once per instance, so events fired before shared is first accessed reach
     * no one.
     */
    init {
        MeshCore.getInstance().addEventListener(ScanEvent.EVENT_TYPE_SCAN_TIMEOUT, this)
        MeshCore.getInstance().addEventListener(ScanEvent.EVENT_TYPE_DEVICE_FOUND, this)
        MeshCore.getInstance().addEventListener(GattOtaEvent.EVENT_TYPE_OTA_FAIL, this)
        MeshCore.getInstance().addEventListener(GattOtaEvent.EVENT_TYPE_OTA_PROGRESS, this)
        MeshCore.getInstance().addEventListener(GattOtaEvent.EVENT_TYPE_OTA_SUCCESS, this)
    }


    companion object {

        /**
         * The listener registration in init runs once, on the first access to this lazily created
         * instance; the engine must have been started (by the application) before.
         */
        val shared: TeLinkEngineBLEAssistant
                by lazy {
                    TeLinkEngineBLEAssistant()
                }

        /**
         * 0x1827 and 0x1828 are the Bluetooth SIG assigned numbers for the Mesh Provisioning and
         * Mesh Proxy services, written in 128-bit base UUID form.
         */
        private val PROVISION_SERVICE_UUID: ParcelUuid =
            ParcelUuid.fromString("00001827-0000-1000-8000-00805f9b34fb")
        private val PROXY_SERVICE_UUID: ParcelUuid =
            ParcelUuid.fromString("00001828-0000-1000-8000-00805f9b34fb")

        /**
         * Classifies one advertisement. A provisioning-service advert yields MESH_UNPROVISIONED
         * with the first 16 bytes of its service data as UUID, and a proxy advert yields null.
         * Otherwise, manufacturer data for id 76 with at least 15 bytes yields a HomeKit device.
         * Null means the advert is ignored; unparseable records, short service data and
         * provisioned HomeKit devices all end there.
         */
        fun toDualDevice(
            device: BluetoothDevice,
            rssi: Int,
            scanRecord: ByteArray
        ): DualDevice? {
            val meshScanRecord: MeshScanRecord? =
                MeshScanRecord.parseFromBytes(scanRecord)
            if (meshScanRecord != null) {
                // Trims every leading and trailing char up to ' ', which covers spaces and control
                // characters.
                val name: String? = meshScanRecord.deviceName?.trim { it <= ' ' }
                val serviceUUIDS: List<ParcelUuid>? = meshScanRecord.serviceUuids
                if (serviceUUIDS != null) {
                    // 如果是 mesh 绑定广播
                    if (serviceUUIDS.contains(PROVISION_SERVICE_UUID)) {
                        val dualDevice = DualDevice(device, name, rssi, scanRecord)
                        dualDevice.deviceType = BLEDeviceType.MESH_UNPROVISIONED
                        val uuidData = meshScanRecord.getServiceData(PROVISION_SERVICE_UUID)
                        val deviceUUID = ByteArray(16)
                        // A provisioning advert whose service data is missing or shorter than 16
                        // bytes is dropped rather than reported with a partial UUID.
                        if (uuidData == null || uuidData.size < deviceUUID.size) {
                            return null
                        }
                        System.arraycopy(uuidData, 0, deviceUUID, 0, deviceUUID.size)
                        dualDevice.deviceUUID = deviceUUID
                        return dualDevice
                    } else if (serviceUUIDS.contains(PROXY_SERVICE_UUID)) {
                        // Proxy
                        return null
                    }
                }
                // HomeKit devices are recognised by manufacturer id 76
                val manufacturerData =
                    meshScanRecord.getManufacturerSpecificData(76)
                // At least 15 bytes are required. Byte 2 decides the provisioned state and bytes 3
                // to 8 form the identifier.
                if (null != manufacturerData && manufacturerData.size >= 15
                ) {
                    val uuid = ByteArray(16)
                    val isHomeKitProvisioned = manufacturerData[2] == 0.toByte()
                    // Only six bytes are copied: manufacturer bytes 3..8 become uuid[0..5], and
                    // uuid[6..15] stay zero.
                    System.arraycopy(manufacturerData, 3, uuid, 0, 6)
                    // Homekit mode
                    val dualDevice = DualDevice(device, name, rssi, scanRecord)
                    dualDevice.deviceType = if (isHomeKitProvisioned) {
                        BLEDeviceType.HOME_KIT_PROVISIONED
                    } else {
                        BLEDeviceType.HOME_KIT_UNPROVISIONED
                    }
                    dualDevice.deviceUUID = uuid
                    // The device is built and typed before this check, but provisioned HomeKit
                    // accessories are logged and filtered out, so HOME_KIT_PROVISIONED never
                    // leaves this function.
                    if (isHomeKitProvisioned) {
                        LogUtil.d("filtered Homekit device----> " + name + " cache name-----> " + device.name)
                        return null
                    }
                    // 如果没有绑定
                    return dualDevice
                }
            }
            return null
        }
    }


    /**
     * Writes the most significant 64 bits, then the least, big-endian by ByteBuffer default. A
     * UUID starting 00112233 therefore yields bytes 0x00, 0x11, 0x22, 0x33 first.
     */
    private fun getBytesFromUUID(uuid: UUID): ByteArray {
        val bb: ByteBuffer = ByteBuffer.wrap(ByteArray(16))
        bb.putLong(uuid.mostSignificantBits)
        bb.putLong(uuid.leastSignificantBits)
        return bb.array()
    }


    /**
     * Reverses getBytesFromUUID by reading two big-endian longs. Fewer than 16 bytes throws
     * BufferUnderflowException, and bytes past 16 are ignored.
     */
    private fun getUUIDFromBytes(bytes: ByteArray): UUID {
        val byteBuffer: ByteBuffer = ByteBuffer.wrap(bytes)
        return UUID(byteBuffer.getLong(), byteBuffer.getLong())
    }


    /**
     * Delivers one OTA status to every observer whose lifecycle is not DESTROYED. Destroyed owners
     * are skipped but stay in the lists until removeObserver runs.
     */
    private fun upGradeChanged(state: BLEOTAStatus, progress: Int, msg: StatusCode) {
        val observerCount = mObservers.count()
        for (index in 0 until observerCount) {
            val observer = mObservers[index]
            val handler = mOTAUpgradeChangedList[index]
            if (observer.lifecycle.currentState != Lifecycle.State.DESTROYED) {
                handler?.invoke(state, progress, msg)
            }
        }
    }

    override fun observeAssistantChanged(
        targetObject: LifecycleOwner,
        onDeviceFound: ((BleScanStatus, LEDBleDevice) -> Unit)?,
        upgradeStatusHandler: ((BLEOTAStatus, Int, StatusCode) -> Unit)?,
        dialogMessageHandler: (() -> Unit)?
    ) {
        // A repeated owner is ignored and keeps its first handlers. Null handlers are stored as
        // no-op lambdas, so each owner still occupies one slot in every list.
        if (!mObservers.contains(targetObject)) {
            mObservers.add(targetObject)
            mScanDeviceChangedList.add(onDeviceFound ?: { _, _ -> })
            mOTAUpgradeChangedList.add(upgradeStatusHandler ?: { _, _, _ -> })
        } else {
            LogUtil.i("targetObject $targetObject is already observed")
        }
    }

    override fun performed(event: Event<String>?) {
        when (event?.type) {
            ScanEvent.EVENT_TYPE_DEVICE_FOUND -> {
                val advertisingDevice = (event as ScanEvent).advertisingDevice
                val device = advertisingDevice.device
                val rssi = advertisingDevice.rssi
                val scanRecord = advertisingDevice.scanRecord

                // Adverts that toDualDevice rejects notify nobody, not even with an error status.
                val dualDevice = toDualDevice(device, rssi, scanRecord)
                if (dualDevice != null) {
                    val observerCount = mObservers.count()
                    for (index in 0 until observerCount) {
                        val observer = mObservers[index]
                        val handler = mScanDeviceChangedList[index]
                        if (observer.lifecycle.currentState != Lifecycle.State.DESTROYED) {
                            val currentName = device.name
                            // Devices with no system name are skipped for every observer, even
                            // when the advert itself carried a name.
                            if (currentName != null) {
                                var deviceType: BLEDeviceType = dualDevice.deviceType
                                // The advert name wins over the system name. Any resulting name
                                // containing -G is reported as GOOGLE_UNPROVISIONED, overriding
                                // the mesh or HomeKit type.
                                val cacheName = dualDevice.localName ?: currentName
                                if (cacheName.contains("-G")) {
                                    deviceType = BLEDeviceType.GOOGLE_UNPROVISIONED
                                }
                                Log.e(
                                    "CypressEngine",
                                    "TeLink搜到设备" + dualDevice.device?.name + " 解析名称得到的 ${dualDevice.localName}"
                                )
                                if (handler != null) {
                                    // The reported UUID is a name-based (MD5, version 3) UUID
                                    // computed from the raw device bytes, and the raw bytes are
                                    // passed alongside it. The category is TELINK only when the
                                    // system name contains T-; otherwise it is CYPRESS.
                                    handler(
                                        BleScanStatus.IN_SUCCESS,
                                        LEDBleDevice(
                                            cacheName,
                                            UUID.nameUUIDFromBytes(dualDevice.deviceUUID),
                                            dualDevice.deviceUUID,
                                            device.address, deviceType,
                                            if (currentName.contains("T-")) BLEDeviceCategory.TELINK else BLEDeviceCategory.CYPRESS
                                            ,device
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            }

            ScanEvent.EVENT_TYPE_SCAN_TIMEOUT -> {
            }
        }
    }

    /**
     * Walks from the end so that removeAt does not shift indexes still to be visited. Every owner
     * whose lifecycle is DESTROYED is dropped from all three lists at the same index.
     */
    override fun removeObserver(targetObject: LifecycleOwner) {
        var index = mObservers.count()
        while (index > 0) {
            index -= 1
            val observer = mObservers[index]
            if (observer.lifecycle.currentState == Lifecycle.State.DESTROYED) {
                LogUtil.e("remove Observer")
                mObservers.removeAt(index)
                mScanDeviceChangedList.removeAt(index)
                mOTAUpgradeChangedList.removeAt(index)
            }
        }

    }

    /**
     * Throws NullPointerException before any OTA starts if the device has no uuid or the firmware
     * file cannot be read. Progress callbacks report STARTED with the manager's percentage. Both
     * outcomes report progress 100, told apart by IN_SUCCESS or IN_ERROR and the manager's
     * StatusCode.
     */
    override fun startOTAUpgrade(fileName: String, ledBleDevice: LEDBleDevice, versionCode: ByteArray?) {
        LogUtil.e("start OTA uuid->" + ledBleDevice.uuid + "  byteLength ->" + (AppTools.readFirmware(fileName)?.size) + " Whether to compare version numbers " + (versionCode == null))
        UnProvisionOtaManager.startOta(
            ledBleDevice.uuid!!,
            AppTools.readFirmware(fileName)!!,
            versionCode,
            object : OnUnProvisionOtaCallback {
                override fun onStart(deviceVersion: String, cloudVersion: String) {
                    FileWrite.getInstance().save("readDevice version ->$deviceVersion , readCloudVersion ->$cloudVersion")
                }

                override fun onProgress(progress: Int) {
                    upGradeChanged(BLEOTAStatus.IN_PROGRESS, progress, StatusCode.STARTED)
                }

                override fun onEnd(success: Boolean, msg: StatusCode) {
                    LogUtil.e("upgrade on end isSuccess->" + success + " message->" + msg)
                    if (success) {
                        upGradeChanged(
                            BLEOTAStatus.IN_SUCCESS,
                            100,
                            msg
                        )
                    } else {
                        upGradeChanged(BLEOTAStatus.IN_ERROR, 100, msg)
                    }
                }
            })
    }

    override fun startScan() {
        TLMeshEngine.getInstance().startScanMeshDevice()
    }

    override fun stopOTAUpgrade() {
        UnProvisionOtaManager.stopOta()
    }

    /**
     * The flag is passed through unchanged, null included.
     */
    override fun stopScan(needToAutoConnect: Boolean?) {
        TLMeshEngine.getInstance().stopScanMeshDevice(needToAutoConnect)
    }

}
