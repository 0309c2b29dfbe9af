/*
 * Shows a list of RoutineTaskBean entries in a RecyclerView, one inflated row per entry with an
 * icon, the name and an on/off label. The adapter keeps and changes the mutable list it was given,
 * and setData replaces that list's contents in place before redrawing every row. Each bind sets
 * the row's margins from its position, picks the icon lookup by whether the entry is a group, and
 * makes a click anywhere on the row pass that row's entry to onItemClick.
 */
package com.renbevia.smartplus.presentation.refactor_view.routine

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView
import com.renbevia.smartplus.R
import com.renbevia.smartplus.data.RoutineTaskBean
import com.renbevia.smartplus.ext.getDp
import com.renbevia.smartplus.ext.setImageByDeviceName
import com.renbevia.smartplus.ext.setImageByGroupName

class RoutineTaskAdapter(
    private val devices: MutableList<RoutineTaskBean>,
    private val onItemClick: (RoutineTaskBean) -> Unit,
) :
    RecyclerView.Adapter<RoutineTaskAdapter.RoutineTaskViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoutineTaskViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_routine_task, parent, false)
        return RoutineTaskViewHolder(view)
    }

    /**
     * The position is passed on because the margins depend on it, and the list is indexed
     * directly, so position must be below devices.size.
     */
    override fun onBindViewHolder(holder: RoutineTaskViewHolder, position: Int) {
        val routineTask = devices[position]
        holder.bind(routineTask, position, onItemClick)
    }

    override fun getItemCount(): Int = devices.size

    fun setData(devices: List<RoutineTaskBean>) {
        // Copied first, as the given list may be the adapter's own, which is cleared below.
        val newDevices = devices.toList()
        this.devices.clear()
        this.devices.addAll(newDevices)
        // Every row is rebound, so the first and last rows get their margins worked out again even
        // when only the count changed.
        notifyDataSetChanged()
    }

    inner class RoutineTaskViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val deviceIcon: AppCompatImageView = view.findViewById(R.id.deviceIcon)
        private val deviceName: AppCompatTextView = view.findViewById(R.id.deviceName)
        private val deviceStatus: AppCompatTextView = view.findViewById(R.id.deviceStatus)

        fun bind(
            routineTask: RoutineTaskBean,
            position: Int,
            onItemClick: (RoutineTaskBean) -> Unit,
        ) {
            // Extra spacing above the first and below the last item
            itemView.updateLayoutParams<RecyclerView.LayoutParams> {
                when {
                    position == 0 -> {
                        topMargin = getDp(10)
                        bottomMargin = 0
                    }

                    // itemCount is the outer adapter's, reachable because the holder is an inner
                    // class; with five items, position 4 gets the 10dp bottom margin, while a
                    // single item matches position 0 first and only gets the top margin.
                    position == itemCount - 1 -> {
                        topMargin = 0
                        bottomMargin = getDp(10)
                    }

                    else -> {
                        // Resetting is needed because recycled holders may still carry margins
                        // from an earlier first or last position.
                        topMargin = 0
                        bottomMargin = 0
                    }
                }
            }
            if (routineTask.isGroup)
                deviceIcon.setImageByGroupName(routineTask.deviceName)
            else {
                deviceIcon.setImageByDeviceName(routineTask.deviceName)
            }

            deviceName.text = routineTask.deviceName
            // isOff true shows the turn_off string, and false shows turn_on.
            deviceStatus.text = deviceStatus.context.getString(
                if (routineTask.isOff) R.string.turn_off
                else R.string.turn_on
            )

            // Each bind sets a new listener in place of the old one, so a click reports the entry
            // bound most recently.
            itemView.setOnClickListener {
                onItemClick(routineTask)
            }
        }
    }
}
