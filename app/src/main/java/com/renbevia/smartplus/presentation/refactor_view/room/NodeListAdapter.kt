/*
 * Shows a list of node name strings in a RecyclerView, binding each row to the device_list_item
 * layout with a name, an icon and on and off controls. Taps on a row's name or colour area, and on
 * its on and off controls, become calls on a NodeClickDelegate that carry the node string and, for
 * row taps, its position. setData swaps the list contents in place and redraws every row.
 */
package com.renbevia.smartplus.presentation.refactor_view.room

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.renbevia.smartplus.R
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.utils.AppTools
import com.renbevia.smartplus.utils.TestConstants
import com.renbevia.smartplus.utils.Utility

class NodeListAdapter(
    private val mNodeList: MutableList<String>?,
    private val mNodeClickDelegate: NodeClickDelegate?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val cardView = 10
    private val footerView = 11

    override fun getItemCount(): Int = mNodeList?.size ?: 0

    override fun getItemViewType(position: Int): Int {
        // Only the last position gets footerView. With 3 nodes, that is position 2. A null list
        // gives cardView, though getItemCount is then 0.
        return if (mNodeList != null && position == mNodeList.size - 1) footerView else cardView
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The flag is read on every bind, so a change shows only on rows bound after it.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
        val isTestUIEnable = sharedPreferences.getBoolean(TestConstants.testUIEnable, false)
        // With a null list, the row is left unbound.
        val node = mNodeList?.get(position) ?: return
        val aliasName = AppTools.getDisplayName(node)

        if (holder is NodeViewHolder) {
            // With the test UI enabled the raw node name is shown instead of the display name
            if (isTestUIEnable) {
                holder.nodeName.text = node
            } else {
                holder.nodeName.text = aliasName
            }

            // The icon is chosen from the raw node string, whichever name is displayed.
            holder.nodeImage.setImageResource(Utility.getIconForDevice(node))
            // Both containers report the same row tap. The position is fixed at bind time and is
            // not looked up again on click.
            holder.llColorContainer.setOnClickListener(NodeClickListener(node, position))
            holder.deviceNameContainer.setOnClickListener(NodeClickListener(node, position))
            holder.onButton.setOnClickListener(OnButtonClickListener(node))
            holder.offButton.setOnClickListener(OffButtonClickListener(node))
        }
    }

    /**
     * viewType is not read here, so cardView and footerView rows inflate the same layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.device_list_item, parent, false)
        return NodeViewHolder(view)
    }

    /**
     * This replaces the contents of the list passed to the constructor, so the caller's list
     * changes too. With a null list, only the refresh happens. mList is copied first, as it may be
     * that same list.
     */
    fun setData(mList: List<String>) {
        val newList = mList.toList()
        mNodeList?.clear()
        mNodeList?.addAll(newList)
        notifyDataSetChanged()
    }

    /**
     * Each bind creates new listeners that hold that bind's node and position.
     */
    private inner class NodeClickListener(private val mNode: String, private val mPosition: Int) : View.OnClickListener {
        override fun onClick(v: View) {
            mNodeClickDelegate?.onNodeClick(mNode, mPosition)
        }
    }

    private inner class OnButtonClickListener(private val mNode: String) : View.OnClickListener {
        override fun onClick(v: View) {
            mNodeClickDelegate?.onOnButtonClicked(mNode)
        }
    }

    private inner class OffButtonClickListener(private val mNode: String) : View.OnClickListener {
        override fun onClick(v: View) {
            mNodeClickDelegate?.onOffButtonClicked(mNode)
        }
    }

    /**
     * Views are looked up once per holder and reused on each rebind.
     */
    inner class NodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val llColorContainer: LinearLayout = itemView.findViewById(R.id.llColorControl)
        val deviceNameContainer: View = itemView.findViewById(R.id.relativeLayoutRoomName)
        var nodeName: TextView = itemView.findViewById(R.id.textViewDeviceName)
        var nodeImage: ImageView = itemView.findViewById(R.id.deviceIcon)
        var onButton: View = itemView.findViewById(R.id.rlNodeTurnOn)
        var offButton: View = itemView.findViewById(R.id.rlNodeTurnOff)
    }

    /**
     * The adapter's delegate is nullable. When it is null, every click is ignored.
     */
    interface NodeClickDelegate {
        fun onNodeClick(node: String, position: Int)

        fun onOnButtonClicked(node: String)

        fun onOffButtonClicked(node: String)
    }
}
