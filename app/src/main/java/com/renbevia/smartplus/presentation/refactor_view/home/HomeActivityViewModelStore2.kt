package com.renbevia.smartplus.presentation.refactor_view.home

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * Returns the activity's store, so view models outlive configuration changes.
 */
internal class HomeActivityViewModelStore2(
    private val thisViewModels: ComponentActivity,
) : () -> ViewModelStore
{
    override fun invoke(): ViewModelStore {
        return thisViewModels.viewModelStore
    }
}
