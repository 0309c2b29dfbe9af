package com.evbenia.meshenginelib.apihelper

import android.os.ParcelUuid

import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.telinkotabase.DeviceScanRecord
import com.evbenia.meshenginelib.telinkotabase.DeviceType
import com.evbenia.meshenginelib.telinkotabase.DualDevice
import com.telink.ble.mesh.entity.AdvertisingDevice
import com.telink.ota.util.Arrays

object UnProvisionHelper {


    /**
     * 0x1828 is the Bluetooth Mesh Proxy service and 0x1827 the Mesh Provisioning service, both
     * written in the Bluetooth base UUID form.
     */
    private val PROXY_SERVICE_UUID: ParcelUuid = ParcelUuid.fromString("00001828-0000-1000-8000-00805f9b34fb")
    private val PROVISION_SERVICE_UUID: ParcelUuid = ParcelUuid.fromString("00001827-0000-1000-8000-00805f9b34fb")


    /**
     * Classifies a scanned device.
     *
     * If the service uuid 0x1827 is advertised, the first 16 bytes of its service data are taken
     * as device uuid and the device is returned as unprovisioned mesh device.
     * If the proxy service uuid 0x1828 is advertised, the device is already provisioned and null is returned.
     * Otherwise the manufacturer specific data (id 0x004C) is parsed to return a paired or unpaired HK device.
     *
     * @param advertisingDevice device
     * @return device info, or null if the device is not usable
     */
    fun validateDevice(advertisingDevice: AdvertisingDevice): DualDevice? {
        val device = advertisingDevice.device
        val rssi = advertisingDevice.rssi
        val scanRecord = advertisingDevice.scanRecord

        // uuid mode
        val deviceScanRecord = DeviceScanRecord.parseFromBytes(scanRecord)
        val scanUuids = deviceScanRecord.serviceUuids
        if (scanUuids != null) {
            // Provisioning is checked before proxy, so a record that lists both services is
            // treated as unprovisioned.
            if (scanUuids.contains(PROVISION_SERVICE_UUID)) {
                val dualDevice = DualDevice(device, rssi, scanRecord)
                dualDevice.deviceType = DeviceType.MESH_UNPROVISIONED.type
                val advData = deviceScanRecord.getServiceData(PROVISION_SERVICE_UUID)
                val uuid = ByteArray(16)
                // Service data shorter than 16 bytes drops the device (null); no device is
                // returned without a full uuid.
                if (advData == null || advData.size < uuid.size) return null
                System.arraycopy(advData, 0, uuid, 0, uuid.size)
                dualDevice.deviceUUID = uuid
                LogHelper.d(MeshDeviceSearchHelper.TAG, "MESH_UNPROVISIONED: " + device.name)
                return dualDevice
            } else if (scanUuids.contains(PROXY_SERVICE_UUID)) {
                LogHelper.d(MeshDeviceSearchHelper.TAG, "MESH_PROVISIONED： " + device.name)
                return null
            }
        }

        // manufacture mode
        val manufactureData = deviceScanRecord.getManufacturerSpecificData(0x004C)
        // Records shorter than 15 bytes are dropped, although only bytes 2 to 8 are read below.
        if (manufactureData == null || manufactureData.size < 15) return null
        // Byte 2 equal to 0 means paired; any other value means unpaired.
        val pairStatus = manufactureData[2] == 0.toByte()
        val uuid = ByteArray(16)
        // Only the 6 bytes at offsets 3 to 8 are copied into uuid[0..5]; uuid[6..15] stay 0.
        System.arraycopy(manufactureData, 3, uuid, 0, 6)
        LogHelper.d(MeshDeviceSearchHelper.TAG, "manufacture data: " + Arrays.bytesToHexString(manufactureData, ":"))
        val dualDevice = DualDevice(device, rssi, scanRecord)
        val deviceType = if (pairStatus) DeviceType.HK_PAIRED else DeviceType.HK_UNPAIRED
        dualDevice.deviceType = deviceType.type
        dualDevice.deviceUUID = uuid
        LogHelper.d(MeshDeviceSearchHelper.TAG, "device uuid data: " + Arrays.bytesToHexString(uuid, ":"))
        if (pairStatus) {
            LogHelper.d(MeshDeviceSearchHelper.TAG, "HK_PAIRED: " + device.name)
        } else {
            LogHelper.d(MeshDeviceSearchHelper.TAG, "HK_UNPAIRED: " + device.name)
        }
        return dualDevice
    }
}
