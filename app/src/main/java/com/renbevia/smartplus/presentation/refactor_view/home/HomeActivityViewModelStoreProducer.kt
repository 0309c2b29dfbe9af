/*
 * Wraps a ComponentActivity as a no-argument function returning its ViewModelStore, the store in
 * which view-model lookups keep their instances.
 */
package com.renbevia.smartplus.presentation.refactor_view.home

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * Returns the activity's store, so view models outlive configuration changes.
 */
internal class HomeActivityViewModelStoreProducer(
    private val activity: ComponentActivity,
) : () -> ViewModelStore
{
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
