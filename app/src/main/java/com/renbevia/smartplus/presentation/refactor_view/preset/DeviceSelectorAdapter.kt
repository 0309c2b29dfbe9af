/*
 * Shows device strings as selectable rows and records which ones are picked. Each row's name and
 * icon come from AppTools and Utility applied to the device string. Tapping a row adds or removes
 * that string in selectedDevices, a list the caller owns, and then rebinds every row so the check
 * marks follow that list. setData replaces the row list in place and refreshes.
 */
package com.renbevia.smartplus.presentation.refactor_view.preset

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renbevia.smartplus.R
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.show
import com.renbevia.smartplus.utils.AppTools
import com.renbevia.smartplus.utils.Utility

/**
 * mNodeList may be null, and then no rows show. selectedDevices is read and changed directly, so
 * the caller sees each tap in its own list; membership is decided by string equality.
 */
class DeviceSelectorAdapter(
    private val mNodeList: MutableList<String>?,
    private val selectedDevices: MutableList<String>
) : RecyclerView.Adapter<DeviceSelectorAdapter.DeviceSelectorViewHolder>() {


    inner class DeviceSelectorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val nodeName: TextView = itemView.findViewById(R.id.textViewDeviceName)

        val nodeImage: ImageView = itemView.findViewById(R.id.deviceIcon)

        val checkMark: ImageView = itemView.findViewById(R.id.check_mark)
    }


    override fun getItemCount(): Int {
        return mNodeList?.size ?: 0
    }

    override fun onBindViewHolder(holder: DeviceSelectorViewHolder, position: Int) {

        // This keeps the nullable property non-null for the get below; with a null list
        // getItemCount already reports zero rows.
        if (mNodeList == null) return

        val mNode = mNodeList.get(position)

        val displayName = AppTools.getDisplayName(mNode)
        holder.nodeName.text = displayName

        val iconRes: Int = Utility.getIconForDevice(mNode)
        holder.nodeImage.setImageResource(iconRes)

        // Toggles the device in the shared selection list
        holder.itemView.setOnClickListener {
            if (selectedDevices.contains(mNode)) {
                selectedDevices.remove(mNode)
            } else {
                selectedDevices.add(mNode)
            }

            // Rebinds all rows, which reruns the check-mark step below for each one.
            notifyDataSetChanged()
        }

        // This is set on every bind because holders are reused: a holder that last showed a
        // selected device must hide its mark when it is bound to an unselected one.
        if (selectedDevices.contains(mNode)) {
            holder.checkMark.show()
        } else {
            holder.checkMark.gone()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceSelectorViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        val view: View = inflater.inflate(R.layout.device_selector_list_item, parent, false)
        return DeviceSelectorViewHolder(view)
    }

    /**
     * This copies into the list given at construction. If that list is null, only the refresh
     * happens. mList is copied first, as it may be that same list.
     */
    fun setData(mList: List<String>) {
        val newList = mList.toList()
        mNodeList?.clear()
        mNodeList?.addAll(newList)
        notifyDataSetChanged()
    }
}
