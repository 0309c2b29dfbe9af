/*
 * Shows routines as rows and passes taps to a PresetDelegate. The adapter holds mData, which
 * setList empties and refills before a full refresh. Each row binds its routine's colour, name and
 * device count. It also sets two listeners, one on the whole row and one on the edit text, which
 * call onItemClicked and onEditClicked.
 */
package com.renbevia.smartplus.presentation.refactor_view.preset

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.renbevia.smartplus.R
import com.renbevia.smartplus.data.RoutineBean

class PresetAdapter(
    private val mData: MutableList<RoutineBean>
) : RecyclerView.Adapter<PresetAdapter.PresetViewHolder>() {

    /**
     * This may stay null. The listeners read it at the moment of a tap, so setting it after rows
     * are bound still takes effect, and while it is null, taps do nothing.
     */
    internal var mClickListener: PresetDelegate? = null

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: PresetViewHolder, position: Int) {
        holder.bind(mData[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PresetViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        val view: View = inflater.inflate(R.layout.item_preset, parent, false)

        return PresetViewHolder(view)
    }


    fun setList(data: List<RoutineBean>) {
        mData.clear()
        mData.addAll(data)
        notifyDataSetChanged()
    }

    inner class PresetViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val routineName: TextView = itemView.findViewById(R.id.routineName)

        private val routineTaskSize: AppCompatTextView = itemView.findViewById(R.id.routineTaskSize)

        private val editRoutine: AppCompatTextView = itemView.findViewById(R.id.editRoutine)

        fun bind(routineBean: RoutineBean) {

            itemView.setBackgroundColor(routineBean.color)
            routineName.text = routineBean.routineName
            // With a count of 3, the text is 3, then a space, then the R.string.devices string.
            routineTaskSize.text = "${routineBean.getDevicesCount()} ${routineName.context.getString(
                R.string.devices
            )}"

            itemView.setOnClickListener {

                mClickListener?.onItemClicked(routineBean)
            }

            editRoutine.setOnClickListener {

                mClickListener?.onEditClicked(routineBean)
            }
        }
    }


    fun setOnClickListener(clickListener: PresetDelegate) {
        mClickListener = clickListener
    }

    /**
     * The two callbacks separate a tap on the row from a tap on its edit text; both receive the
     * bound RoutineBean.
     */
    interface PresetDelegate {
        fun onItemClicked(routineBean: RoutineBean)
        fun onEditClicked(routineBean: RoutineBean)
    }
}
