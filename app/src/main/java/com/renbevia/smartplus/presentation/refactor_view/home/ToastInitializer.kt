package com.renbevia.smartplus.presentation.refactor_view.home

import androidx.lifecycle.MutableLiveData

/**
 * Builds the toast message LiveData with no initial value, so nothing is shown until text is set.
 */
internal object ToastInitializer : () -> MutableLiveData<String> {
	override fun invoke(): MutableLiveData<String> {
		return MutableLiveData()
	}
}
