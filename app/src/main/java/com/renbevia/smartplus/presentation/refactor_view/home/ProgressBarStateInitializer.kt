package com.renbevia.smartplus.presentation.refactor_view.home

import androidx.lifecycle.MutableLiveData

/**
 * Builds the progress-bar LiveData, starting at false so observers see an inactive state at once.
 */
internal object ProgressBarStateInitializer : () -> MutableLiveData<Boolean> {
	override fun invoke(): MutableLiveData<Boolean> {
		return MutableLiveData(false)
	}
}
