/*
 * Holds a named routine with a display color, a UUID string and an ordered list of RoutineTaskBean
 * steps, and parcels it for Android. Each task is written inline by its own writeToParcel, and
 * CREATOR rebuilds it with RoutineTaskBean.CREATOR, so that class's field order is part of this
 * layout too. getDevicesCount reads group membership from the shared mesh engine, so its result
 * depends on that engine's current state.
 */
package com.renbevia.smartplus.data

import android.os.Parcel
import android.os.Parcelable
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.utils.ColorUtils
import java.util.UUID

class RoutineBean(
    val color: Int = ColorUtils.getRandomColor(),
    var uuid: String = UUID.randomUUID().toString(),
    var routineName: String = "",
    var routineTaskList: MutableList<RoutineTaskBean> = mutableListOf()
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(color)
        parcel.writeString(uuid)
        parcel.writeString(routineName)
        // Task count first, followed by each task
        parcel.writeInt(routineTaskList.size)
        routineTaskList.forEach { routineTaskBean ->
            routineTaskBean.writeToParcel(parcel, 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    // A group task counts as all devices in that group
    fun getDevicesCount(): Int {
        var count = 0
        routineTaskList.forEach { routineTaskBean ->
            if (routineTaskBean.isGroup) {
                // The group is looked up by deviceName. For example, a task for a three-member
                // group plus one plain device task gives 3 + 1 = 4.
                count += MeshEngineManager.shared.mEngine.getGroupComponent(
                    routineTaskBean.deviceName
                ).size
            } else {
                count += 1
            }
        }
        return count
    }

    companion object CREATOR : Parcelable.Creator<RoutineBean> {
        override fun createFromParcel(parcel: Parcel): RoutineBean {
            val color = parcel.readInt()
            val uuid = parcel.readString()!!
            val routineName = parcel.readString()!!
            val count = parcel.readInt()
            // The capacity comes from the stored count, and a negative count makes the ArrayList
            // constructor throw.
            val routineTaskList = ArrayList<RoutineTaskBean>(count)
            repeat(count) {
                routineTaskList.add(RoutineTaskBean.CREATOR.createFromParcel(parcel))
            }
            // The color that was read is passed on, so the default random color is not drawn
            // again.
            return RoutineBean(color, uuid, routineName, routineTaskList)
        }

        override fun newArray(size: Int): Array<RoutineBean?> {
            return arrayOfNulls(size)
        }
    }

}
