/*
 * Shows room names with an icon each and reports the tapped name through OnGroupSelected. Typing
 * runs RoomsFilter: performFiltering picks names from allRooms, a snapshot of the starting list,
 * and publishResults rewrites roomsList in place and redraws. roomsList is the live list shown and
 * shared with the caller, while allRooms stays the unchanged source for each search. A query that
 * matches no existing name is appended as an extra row, so typed text can be chosen as a new room.
 */
package com.renbevia.smartplus.presentation.refactor_view.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renbevia.smartplus.R

class RoomSearchAdapter(
    context: Context?,
    val roomsList: ArrayList<String>,
    private val onGroupSelected: OnGroupSelected
) : RecyclerView.Adapter<RoomSearchAdapter.ViewHolder>(), Filterable {

    private val layoutInflater: LayoutInflater
    /**
     * Filled on first read, which happens in performFiltering before publishResults clears
     * roomsList, so it holds the names as passed in.
     */
    private val allRooms: ArrayList<String> by lazy {
        ArrayList(roomsList)
    }
    private val roomsFilter: RoomsFilter
    private val mContext: Context?

    init {
        layoutInflater = LayoutInflater.from(context)
        roomsFilter = RoomsFilter(this)
        mContext = context

    }

    interface OnGroupSelected{
        fun onGroupSelected(groupName: String)
    }

    override fun getFilter(): Filter {
        return roomsFilter
    }

    /**
     * Follows roomsList, which publishResults clears and refills before notifying.
     */
    override fun getItemCount(): Int {
        return roomsList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.textViewRoom.text = roomsList[position]

        // Without a context no room name matches, so the default icon is shown
        when {
            // Exact, case-sensitive match against the resource strings; e.g. "Kitchen" picks the
            // kitchen icon, but "kitchen" or a typed new room gets the default.
            roomsList[position] == mContext?.getString(R.string.room_name_baby_room) -> {
                holder.imageViewGroupIcon.setImageResource(R.drawable.ic_baby_room)
            }
            roomsList[position] == mContext?.getString(R.string.room_name_bathroom) -> {
                holder.imageViewGroupIcon.setImageResource(R.drawable.ic_bathroom)
            }
            roomsList[position] == mContext?.getString(R.string.room_name_dining_room) -> {
                holder.imageViewGroupIcon.setImageResource(R.drawable.ic_dining_room)
            }
            roomsList[position] == mContext?.getString(R.string.room_name_kitchen) -> {
                holder.imageViewGroupIcon.setImageResource(R.drawable.ic_kitchen_02)
            }
            roomsList[position] == mContext?.getString(R.string.room_name_living_room) -> {
                holder.imageViewGroupIcon.setImageResource(R.drawable.ic_living_room)
            }
            roomsList[position] == mContext?.getString(R.string.room_name_bedroom) -> {
                holder.imageViewGroupIcon.setImageResource(R.drawable.ic_bedroom)
            }
            roomsList[position] == mContext?.getString(R.string.room_name_office) -> {
                holder.imageViewGroupIcon.setImageResource(R.drawable.ic_study_room)
            }
            else -> {
                holder.imageViewGroupIcon.setImageResource(R.drawable.ic_default_room)
            }
        }

        // The listener reads roomsList at click time with the position from bind time;
        // notifyDataSetChanged rebinds the rows, so a tap reports the row's current text.
        holder.rlRoomDataHolder.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                onGroupSelected.onGroupSelected(roomsList[position])
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = layoutInflater.inflate(R.layout.item_search_room, null)
        return ViewHolder(view)
    }



    inner class RoomsFilter(val adapter: RoomSearchAdapter) : Filter() {

        /**
         * An empty constraint returns every name; otherwise a case-insensitive prefix match on the
         * trimmed text, e.g. " ki" keeps "Kitchen" but not "Baby kitchen".
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val filteredList = ArrayList<String>()
            val results = FilterResults()

            if (constraint.isEmpty()) {
                filteredList.addAll(allRooms)
            } else {
                val filterPattern = constraint.toString().toLowerCase().trim()
                for (room in allRooms) {
                    if (room.toLowerCase().startsWith(filterPattern)) {
                        filteredList.add(room)
                    }
                }
            }
            println("Count Number " + filteredList.size)
            // A new list on each call, so the next run cannot change it while publishResults reads it.
            results.values = filteredList
            results.count = filteredList.size
            return results

        }

        /**
         * Runs after performFiltering and replaces roomsList's contents rather than the list
         * object, so the caller's reference sees the same rows.
         */
        override fun publishResults(query: CharSequence, filteredResults: FilterResults) {
            roomsList.clear()
            // A sorted copy: allRooms itself is not changed here while a newer filter run reads it.
            val sortedRooms = allRooms.sortedWith(String.CASE_INSENSITIVE_ORDER)
            // An empty query restores allRooms in its stored order, not the sorted copy, and adds
            // no new-room row.
            if (query.isEmpty()) {
                roomsList.addAll(allRooms)
            } else {
                roomsList.addAll(filteredResults.values as ArrayList<String>)
                // Offer the typed text as a new room when it is not an existing one
                if (sortedRooms.binarySearch(query.toString(),String.CASE_INSENSITIVE_ORDER) < 0){
                    roomsList.add(query.toString())
                }
            }
            this@RoomSearchAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Looks up the icon, name and clickable row views once per inflated item so each bind reuses
     * them.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageViewGroupIcon: ImageView
        val textViewRoom: TextView
        val rlRoomDataHolder: View

        init {
            imageViewGroupIcon = itemView.findViewById(R.id.imageViewRoomType)
            textViewRoom = itemView.findViewById(R.id.textViewRoomName)
            rlRoomDataHolder = itemView.findViewById(R.id.rlRoomDataHolder)

        }
    }
}
