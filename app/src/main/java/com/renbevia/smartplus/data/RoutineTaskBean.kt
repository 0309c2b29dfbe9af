/*
 * Describes one routine step: a target name, whether that name is a group, color, saturation,
 * lightness, an off flag, a cct value and a device type. Booleans are parcelled as 1 or 0 and read
 * back as non-zero.
 */
package com.renbevia.smartplus.data

import android.os.Parcel
import android.os.Parcelable

class RoutineTaskBean(
    var deviceName: String = "",
    var color: Int = 0,
    var saturation: Int = 0,
    var lightness: Int = 100,
    var isOff: Boolean = false,
    var cct: Int = 0,
    val isGroup: Boolean,
    var deviceType: DeviceType = DeviceType.DEVICE_TYPE_LIGHT_DIMMABLE
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(deviceName)
        parcel.writeInt(color)
        parcel.writeInt(saturation)
        parcel.writeInt(lightness)
        parcel.writeInt(if (isOff) 1 else 0)
        parcel.writeInt(cct)
        parcel.writeInt(if (isGroup) 1 else 0)
        // The device type is stored by name and resolved with DeviceType.valueOf when read, which
        // throws IllegalArgumentException for a name with no matching constant.
        parcel.writeString(deviceType.name)
    }

    companion object CREATOR : Parcelable.Creator<RoutineTaskBean> {
        override fun createFromParcel(parcel: Parcel): RoutineTaskBean {
            // Reads follow writeToParcel's order exactly. RoutineBean stores tasks back to back
            // without sizes, so a mismatch would misalign every later field.
            return RoutineTaskBean(
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readInt() != 0,
                DeviceType.valueOf(parcel.readString()!!)
            )
        }

        override fun newArray(size: Int): Array<RoutineTaskBean?> {
            return arrayOfNulls(size)
        }
    }

}
