/*
 * Lists every device from the shared PresetViewModel and lets the user pick which ones belong to
 * the current preset. onViewCreated builds the adapter with an empty row list and uses the
 * preset's own deviceList as the selection, so taps edit the preset in the view model directly.
 * Each onResume then fills the rows and chooses whether to show the list or the empty layout.
 */
package com.renbevia.smartplus.presentation.refactor_view.preset

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renbevia.smartplus.R
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.show

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeviceSelectorFragment : Fragment(R.layout.fragment_device_selector) {

    /**
     * Scoped to the hosting activity, so any fragment of that activity that asks for it gets this
     * same instance and presetBean.
     */
    private val mViewModel: PresetViewModel by activityViewModels()

    internal var mAdapter: DeviceSelectorAdapter? = null

    private fun initView() {
        // The empty ArrayList gives setData a mutable list to fill; with a null list here, setData
        // could only refresh and the rows would stay empty.
        mAdapter = DeviceSelectorAdapter(ArrayList(), mViewModel.presetBean.deviceList)
        val layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewDevices).layoutManager =
                layoutManager
        requireView().findViewById<RecyclerView>(R.id.recyclerViewDevices).adapter = mAdapter
    }

    override fun onResume() {
        super.onResume()
        // The list is reloaded on every resume: allDevices is read on IO, and views are touched
        // only on Main. The load ends with the view, so it never reaches a destroyed one.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val dataList = mViewModel.getAllDevices()
            withContext(Dispatchers.Main) {

                mAdapter?.setData(dataList)
                // With no devices, the list is hidden and rlEmptyRoomLayout is shown; otherwise
                // the reverse happens, so a later resume that finds devices brings the list back.
                if (dataList.isEmpty()) {
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewDevices)
                        .gone()
                    requireView().findViewById<RelativeLayout>(R.id.rlEmptyRoomLayout)
                        .show()

                } else {
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewDevices)
                        .show()
                    requireView().findViewById<RelativeLayout>(R.id.rlEmptyRoomLayout)
                        .gone()

                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }
}
