/*
 * Holds a named preset of color, saturation and lightness values plus a list of device strings,
 * and passes it between Android components as a Parcelable. writeToParcel and
 * CREATOR.createFromParcel handle the same six fields in the same order, because a Parcel is read
 * back by position.
 */
package com.renbevia.smartplus.data

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

class PresetBean(
    var uuid: String = UUID.randomUUID().toString(),
    var presetName: String = "",
    var color: Int = 0,
    var saturation: Int = 0,
    var lightness: Int = 0,
    var deviceList: MutableList<String> = mutableListOf()
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(uuid)
        parcel.writeString(presetName)
        parcel.writeInt(color)
        parcel.writeInt(saturation)
        parcel.writeInt(lightness)
        parcel.writeStringList(deviceList)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PresetBean> {
        override fun createFromParcel(parcel: Parcel): PresetBean {
            // The uuid that is read back is passed in, so the copy keeps the original id instead
            // of drawing a fresh random one.
            return PresetBean(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.createStringArrayList()!!
            )
        }

        override fun newArray(size: Int): Array<PresetBean?> {
            return arrayOfNulls(size)
        }
    }
}
