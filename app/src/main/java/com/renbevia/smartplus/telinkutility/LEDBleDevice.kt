/*
 * Passes a scanned Bluetooth LED device, with its mesh type, category and provisioning flag,
 * between Android components by writing it field by field into a Parcel and rebuilding it in the
 * same order.
 */
package com.renbevia.smartplus.telinkutility

import android.bluetooth.BluetoothDevice
import android.os.Parcel
import android.os.Parcelable
import com.renbevia.smartplus.meshmanagement.MeshEngineBLEAssistant
import java.util.UUID

data class LEDBleDevice(
    var deviceName: String,
    var uuid: UUID? = null,
    var uuidByte: ByteArray? = null,
    var macAddress: String,
    var deviceType: MeshEngineBLEAssistant.BLEDeviceType,
    var deviceCategory: MeshEngineBLEAssistant.BLEDeviceCategory,
    var device: BluetoothDevice,
    var isProvisioned: Boolean = false
) : Parcelable {

    /**
     * Fields are written in exactly the order createFromParcel reads them, and the enums are
     * written by name, so both methods must change together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(deviceName)
        parcel.writeSerializable(uuid)
        parcel.writeByteArray(uuidByte)
        parcel.writeString(macAddress)
        parcel.writeString(deviceType.name)
        parcel.writeString(deviceCategory.name)
        // BluetoothDevice writes its own fields inline here, and BluetoothDevice.CREATOR reads
        // them back at the same position.
        device.writeToParcel(parcel, 0)
        // The Boolean is stored as 1 or 0, and the reader treats any nonzero value as true.
        parcel.writeInt(if (isProvisioned) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LEDBleDevice> {
        /**
         * This throws if a stored non-null string reads back as null, or if an enum name matches
         * no constant.
         */
        override fun createFromParcel(parcel: Parcel): LEDBleDevice {
            return LEDBleDevice(
                parcel.readString()!!,
                parcel.readSerializable() as UUID?,
                parcel.createByteArray(),
                parcel.readString()!!,
                MeshEngineBLEAssistant.BLEDeviceType.valueOf(parcel.readString()!!),
                MeshEngineBLEAssistant.BLEDeviceCategory.valueOf(parcel.readString()!!),
                BluetoothDevice.CREATOR.createFromParcel(parcel),
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<LEDBleDevice?> {
            return arrayOfNulls(size)
        }
    }
}
