/*
 * Lists the devices of the room whose group name is held by the activity-scoped RoomViewModel, and
 * lets the user switch each one on or off. The adapter is attached once the view exists. On every
 * resume, the room's components are reloaded in a coroutine, and the fragment switches between
 * showing the list and an empty-room layout. Clicks reach the fragment through NodeClickDelegate.
 * A row tap opens NodeActivity with the node and group. On/off taps first check the mesh network,
 * then save the state and send the command.
 */
package com.renbevia.smartplus.presentation.refactor_view.room

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.renbevia.smartplus.R
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.show
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.presentation.refactor_view.node.NodeActivity
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.Utility
import kotlinx.android.synthetic.main.device_list_fragment.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeviceListFragment : Fragment(R.layout.device_list_fragment), NodeListAdapter.NodeClickDelegate{
    /**
     * Shared with the host activity, so groupName is whatever the activity set on this same
     * instance.
     */
    val mViewModel: RoomViewModel by activityViewModels()
    val adapter = NodeListAdapter(arrayListOf(), this)

    fun initAdapter() {
        view!!.recyclerViewDevices.layoutManager = LinearLayoutManager(context)
        view!!.recyclerViewDevices.adapter = adapter
    }

    override fun onNodeClick(node: String, position: Int) {
        val intent = Intent(activity, NodeActivity::class.java)
        intent.putExtra(Constants.KEY_NODE, node)
        intent.putExtra(Constants.KEY_GROUP, mViewModel.groupName)
        startActivity(intent)
    }

    override fun onOffButtonClicked(node: String) {
        // A false result means a snackbar was already shown, so neither the state is saved nor the
        // command sent.
        if (!showErrorMessage()) return
        mViewModel.saveOnOffState(node, Constants.KEY_SWITCH_OFF, false)
        mViewModel.setONandOFF(node, Constants.KEY_SWITCH_OFF)
    }

    override fun onOnButtonClicked(node: String) {
        if (!showErrorMessage()) return
        mViewModel.saveOnOffState(node, Constants.KEY_SWITCH_ON, false)
        mViewModel.setONandOFF(node, Constants.KEY_SWITCH_ON)
    }

    override fun onResume() {
        super.onResume()
        //Fetch components in this room
        lifecycleScope.launch {
            val components = mViewModel.getComponents(mViewModel.groupName)
            // Spreads the returned array into a list for the adapter, so an empty array gives an
            // empty list.
            val list = listOf(*components)
            // Adapter and view visibility changes are made on the main thread.
            withContext(Dispatchers.Main){
                adapter.setData(list)
                if (list.isEmpty()) {
                        view!!.recyclerViewDevices.gone()
                        view!!.rlEmptyRoomLayout.show()
                } else {
                     view!!.recyclerViewDevices.show()
                     view!!.rlEmptyRoomLayout.gone()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initAdapter()
    }

    /**
     * Returns true when the mesh engine reports a connection. Otherwise it shows the disconnection
     * snackbar anchored to the list and returns false.
     */
    fun showErrorMessage(): Boolean {
        if (!MeshEngineManager.shared.mEngine.isNetworkConnected()) {
            val message: String = getString(R.string.label_network_dicsonnection)
             Utility.snackBar(message, view!!.recyclerViewDevices)
            return false
        }
        return true
    }
}
