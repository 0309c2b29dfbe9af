/*
 * Shows a list of group names as cards in a RecyclerView. Each card gets an icon chosen by
 * matching the name against localized room-name strings, a device count from the delegate, and on
 * and off buttons. Binding asks the delegate for each group's device count and disables both
 * buttons when that count is zero. Clicks go through small listener classes to the delegate: the
 * card, icon, title and name area report a plain group click, and the device-count area reports a
 * device-list click. The list is replaced through setGroupData or extended through addGroup, and
 * each of these notifies the adapter.
 */
package com.renbevia.smartplus.presentation.refactor_view.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.renbevia.smartplus.R
import com.renbevia.smartplus.utils.Constants
import timber.log.Timber

/**
 * allGroups may be null or shared with the caller, and every method handles null by treating the
 * list as empty.
 */
class GroupsAdapter(
    context: Context?,
    private var allGroups: ArrayList<String>?,
    private val mGroupClickDelegate: MeshGroupClickDelegate?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // Single view type used for every row
    val cardView = 10
    /**
     * Used only to resolve strings. If it is null, every room-name branch in onBindViewHolder
     * yields null, which never equals a name, so every row gets the default icon.
     */
    private val mContext: Context?

    init {
        mContext = context
    }

    override fun getItemViewType(position: Int): Int {
        return cardView
    }

    override fun getItemCount(): Int {
        return allGroups?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A null list leaves the holder unbound.
        val mBLEMeshGroup = allGroups?.get(position) ?: return

        if (holder is GroupViewHolder) {
            holder.title.text = mBLEMeshGroup

            // The branches are checked in order against the resolved strings, and the first equal
            // one wins. For example, a name equal to the localized kitchen string gets
            // ic_kitchen_02, and a name like a custom room name falls to ic_default_room.
            when (mBLEMeshGroup) {
                mContext?.getString(R.string.room_name_baby_room) -> {
                    holder.icon.setImageResource(R.drawable.ic_baby_room)
                }

                mContext?.getString(R.string.room_name_bathroom) -> {
                    holder.icon.setImageResource(R.drawable.ic_bathroom)
                }

                mContext?.getString(R.string.room_name_dining_room) -> {
                    holder.icon.setImageResource(R.drawable.ic_dining_room)
                }

                mContext?.getString(R.string.room_name_kitchen) -> {
                    holder.icon.setImageResource(R.drawable.ic_kitchen_02)
                }

                mContext?.getString(R.string.room_name_living_room) -> {
                    holder.icon.setImageResource(R.drawable.ic_living_room)
                }

                mContext?.getString(R.string.room_name_bedroom) -> {
                    holder.icon.setImageResource(R.drawable.ic_bedroom)
                }

                mContext?.getString(R.string.room_name_office) -> {
                    holder.icon.setImageResource(R.drawable.ic_study_room)
                }

                else -> holder.icon.setImageResource(R.drawable.ic_default_room)
            }


            // Listeners are replaced on every bind because holders are recycled and must capture
            // the group now shown in them.
            holder.offBtn.setOnClickListener(OffButtonClickListener(mBLEMeshGroup))
            holder.onBtn.setOnClickListener(OnButtonClickListener(mBLEMeshGroup))

            val deviceCount = mGroupClickDelegate?.getDeviceCountOfGroup(mBLEMeshGroup)
            // The count is padded to two digits, so 3 shows as (03) and 12 as (12).
            holder.deviceCount.text =
                "${mContext?.getString(R.string.all_devices)} (${String.format("%02d", deviceCount)})"

            // A null count, which only happens without a delegate, is not 0, so the buttons stay
            // enabled. Both branches set every flag because a recycled holder keeps the previous
            // row's state.
            if (deviceCount == 0) {
                holder.offBtn.isClickable = false
                holder.offBtn.isEnabled = false
                holder.onBtn.isClickable = false
                holder.onBtn.isEnabled = false
            } else {
                holder.offBtn.isClickable = true
                holder.offBtn.isEnabled = true
                holder.onBtn.isClickable = true
                holder.onBtn.isEnabled = true
            }

            // The position and count are captured at bind time and are not re-read when the click
            // happens.
            holder.cardView.setOnClickListener(MeshGroupClickListener(mBLEMeshGroup, position, false, deviceCount))
            holder.icon.setOnClickListener(MeshGroupClickListener(mBLEMeshGroup, position, false, deviceCount))
            holder.title.setOnClickListener(MeshGroupClickListener(mBLEMeshGroup, position, false, deviceCount))
            holder.nameContainer.setOnClickListener(MeshGroupClickListener(mBLEMeshGroup, position, false, deviceCount))
            holder.deviceCountContainer.setOnClickListener(MeshGroupClickListener(mBLEMeshGroup, position, true, deviceCount))

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.room_list_item, parent, false);
        return GroupViewHolder(view)
    }

    fun setGroupData(groups: List<String>) {
        // An empty or null list is replaced by a new one. Otherwise the existing list, possibly
        // the one passed to the constructor, is cleared and refilled in place from a copy of
        // groups, which may be that same list.
        if (allGroups.isNullOrEmpty()) {
            allGroups = (ArrayList<String>())
            allGroups!!.addAll(groups)
        } else {
            // The copy must be taken before clear(), since clearing first would also empty groups
            // when it is the same list.
            val newGroups = groups.toList()
            allGroups?.clear()
            allGroups?.addAll(newGroups)
        }
        notifyDataSetChanged()
    }

    fun addGroup(groupName: String) {
        // Replacing an empty list detaches the adapter from any list the caller passed in.
        if (allGroups.isNullOrEmpty()) {
            allGroups = (ArrayList<String>())
        }
        allGroups?.add(groupName)
        // After the append, the new name sits at the last index. With 3 groups, it goes in at
        // index 3.
        notifyItemInserted(itemCount - 1)
    }

    /**
     * Forwards the values fixed at bind time. deviceListClick is true only for the device-count
     * area.
     */
    private inner class MeshGroupClickListener(
        private val mBLEMeshGroup: String,
        private val mPosition: Int,
        private val deviceListClick: Boolean,
        private val deviceCount: Int?
    ) : View.OnClickListener {

        override fun onClick(v: View) {
            mGroupClickDelegate?.onMeshGroupClick(mBLEMeshGroup, mPosition, deviceListClick, deviceCount)
        }
    }

    private inner class OnButtonClickListener(
        private val mBLEMeshGroup: String
    ) : View.OnClickListener {

        override fun onClick(v: View) {
            Timber.i("ON Button Clicked HomeActivity RoomControl")
            // The on and off listeners differ only in the Constants value passed as the state.
            mGroupClickDelegate?.onOnOffButtonClicked(mBLEMeshGroup, Constants.KEY_SWITCH_ON)

        }
    }

    private inner class OffButtonClickListener(
        private val mBLEMeshGroup: String
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            Timber.i("OFF Button Clicked HomeActivity RoomControl")
            mGroupClickDelegate?.onOnOffButtonClicked(mBLEMeshGroup, Constants.KEY_SWITCH_OFF)
        }
    }

    /**
     * getDeviceCountOfGroup is called on every bind, so it runs each time a row scrolls into view.
     */
    interface MeshGroupClickDelegate {
        fun onMeshGroupClick(group: String, position: Int, deviceList: Boolean, deviceCount: Int?)
        fun onOnOffButtonClicked(group: String, state: Boolean)
        fun getDeviceCountOfGroup(groupName: String): Int
    }


    /**
     * Views are looked up once per holder. Each id must exist in room_list_item, or the non-null
     * property assignment throws.
     */
    class GroupViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var icon: ImageView = view.findViewById(R.id.imageViewRoomIcon)
        var title: TextView = view.findViewById(R.id.textViewName)
        var deviceCount: TextView = view.findViewById(R.id.tvDevicesCount)
        var offBtn: View = view.findViewById(R.id.rlGroupTurnOff)
        var onBtn: View = view.findViewById(R.id.rlGroupTurnOn)
        var deviceCountContainer: View = view.findViewById(R.id.deviceCountView)
        var nameContainer: View = view.findViewById(R.id.rlDevicesAction)
        var cardView: CardView = view.findViewById(R.id.card_view)
    }
}
