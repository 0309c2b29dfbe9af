package com.renbevia.smartplus.presentation.refactor_view.home

import androidx.lifecycle.MutableLiveData
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo

/**
 * Builds the defective-device list LiveData with no initial value, so observers receive nothing
 * until a list is set.
 */
internal object DefectiveDevicesInitializer : () -> MutableLiveData<List<NodeInfo>> {
	override fun invoke(): MutableLiveData<List<NodeInfo>> {
		return MutableLiveData()
	}
}
