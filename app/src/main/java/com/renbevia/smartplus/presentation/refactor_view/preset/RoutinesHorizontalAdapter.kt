/*
 * Shows routines as a horizontal row of cards, each with the routine's name on a card tinted with
 * the routine's colour. Tapping a card passes the bound routine to the click callback given to the
 * constructor. The adapter keeps the caller's mutable list and changes it in place: `setList`
 * replaces its contents and redraws every item. Margins are set again on each bind, so only the
 * ends of the row are padded.
 */
package com.renbevia.smartplus.presentation.refactor_view.preset

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.renbevia.smartplus.R
import com.renbevia.smartplus.data.RoutineBean
import com.renbevia.smartplus.ext.getDimension
import com.renbevia.smartplus.presentation.refactor_view.home.HomeActivity
import com.renbevia.smartplus.presentation.refactor_view.home.RoutinesAdapterFactory

class RoutinesHorizontalAdapter(
    routinesArrayList: MutableList<RoutineBean>,
    deviceClick: (RoutineBean) -> Unit
) :
    RecyclerView.Adapter<RoutinesHorizontalAdapter.RoutineHorizontalViewHolder>() {
    /**
     * This is the caller's list itself, not a copy, so `setList` also changes the list the caller
     * holds.
     */
    private val mData = routinesArrayList
    private val mOnItemClick = deviceClick

    companion object {
        /**
         * Returns whatever invoking a `RoutinesAdapterFactory` built from the activity yields.
         */
        fun newRoutinesAdapter(activity: HomeActivity) = RoutinesAdapterFactory(activity)()
    }

    inner class RoutineHorizontalViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        lateinit var routineName: TextView
        lateinit var cardView: CardView
        lateinit var icon: ImageView

        /**
         * The views are looked up once per holder here, not on every bind.
         */
        init {
            routineName = itemView.findViewById(R.id.routine_name)
            cardView = itemView.findViewById(R.id.routine_card_view_container)
            icon = itemView.findViewById(R.id.routine_icon_bookmark)
        }
    }

    override fun getItemCount(): Int = mData.size

    fun setList(data: List<RoutineBean>) {
        // Copied first, as data may be mData itself, the list given to the constructor.
        val newData = data.toList()
        mData.clear()
        mData.addAll(newData)
        // Every item is rebound, which also resets the end margin, since that margin depends on
        // `itemCount`.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RoutineHorizontalViewHolder, position: Int) {
        val data = mData[position]

        // Only the first item gets a start margin and only the last one an end margin
        (holder.itemView.layoutParams as RecyclerView.LayoutParams).also {
            // Holders are recycled, so both margins are set on every bind. Otherwise a holder
            // first used at position 0 would keep its start margin when reused in the middle. With
            // a single item, position 0 matches the first branch, so it gets a start margin but no
            // end margin.
            holder.itemView.layoutParams = when (position) {
                0 -> {
                    it.marginStart = holder.itemView.getDimension(R.dimen.margin_5_dp).toInt()
                    it.marginEnd = 0
                    it
                }
                itemCount - 1 -> {
                    it.marginStart = 0
                    it.marginEnd = holder.itemView.getDimension(R.dimen.margin_5_dp).toInt()
                    it
                }
                else -> {
                    it.marginStart = 0
                    it.marginEnd = 0
                    it
                }
            }
        }

        // The click passes the routine captured at bind time.
        holder.itemView.setOnClickListener {
            mOnItemClick(data)
        }

        holder.cardView.setCardBackgroundColor(data.color)
        holder.routineName.text = data.routineName

    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RoutineHorizontalViewHolder {
        return RoutineHorizontalViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_routines_horizontal_item, parent, false)
        )
    }

}
