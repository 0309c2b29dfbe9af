/*
 * Lists room names in a RecyclerView, giving each row an icon chosen by matching the name against
 * localized room-name strings, and reports a tapped row's name through OnGroupSelected. The
 * caller's list is read directly by size and index, so changes to it show only after the caller
 * notifies the adapter.
 */
package com.renbevia.smartplus.presentation.components

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renbevia.smartplus.R

class RoomListAdapter(
    context: Context?,
    private val roomsList: ArrayList<String>,
    private val onGroupSelected: OnGroupSelected,
) :
    RecyclerView.Adapter<RoomListAdapter.ViewHolder>() {
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    private val mContext = context

    interface OnGroupSelected {
        fun onGroupSelected(groupName: String)
    }

    override fun getItemCount(): Int {
        return roomsList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.textViewRoom.text = roomsList.get(position)

        // Branches are tried in order and the first string equal to the name wins; if mContext is
        // null every branch value is null, which no String equals, so the default icon is used.
        // For example, "Garage" gets ic_default_room.
        when (roomsList.get(position))
        {
            mContext?.getString(R.string.room_name_baby_room)->{
                holder.imageViewGroupIcon.setImageResource(R.drawable.ic_baby_room)
            }
            mContext?.getString(R.string.room_name_bathroom)->{
                holder.imageViewGroupIcon.setImageResource(R.drawable.ic_bathroom)
            }
            mContext?.getString(R.string.room_name_dining_room)->{
                holder.imageViewGroupIcon.setImageResource(R.drawable.ic_dining_room)
            }
            mContext?.getString(R.string.room_name_kitchen)->{
                holder.imageViewGroupIcon.setImageResource(R.drawable.ic_kitchen_02)
            }
            mContext?.getString(R.string.room_name_living_room)->{
                holder.imageViewGroupIcon.setImageResource(R.drawable.ic_living_room)
            }
            mContext?.getString(R.string.room_name_bedroom)->{
                holder.imageViewGroupIcon.setImageResource(R.drawable.ic_bedroom)
            }
            mContext?.getString(R.string.room_name_office)->{
                holder.imageViewGroupIcon.setImageResource(R.drawable.ic_study_room)
            }
            else->{
                holder.imageViewGroupIcon.setImageResource(R.drawable.ic_default_room)
            }

        }

        // The lambda reads roomsList at the bound position when tapped, so it reports whatever
        // name sits at that index at tap time.
        holder.rlRoomDataHolder.setOnClickListener {
            onGroupSelected.onGroupSelected(roomsList.get(position))
        }
    }

    /**
     * Looks up all three child views once per holder so that binding only sets their contents.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageViewGroupIcon: ImageView = itemView.findViewById(R.id.imageViewRoomType)
        val textViewRoom: TextView = itemView.findViewById(R.id.textViewRoomName)
        val rlRoomDataHolder:View = itemView.findViewById(R.id.rlRoomDataHolder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflating with a null parent means the root view's layout_ attributes from
        // item_search_room are not applied.
        val view = layoutInflater.inflate(R.layout.item_search_room, null)
        return ViewHolder(view)
    }
}
