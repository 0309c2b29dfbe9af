/*
 * Wraps an activity as a no-argument function that, on each call, returns the activity's default
 * ViewModel factory.
 */
package com.renbevia.smartplus.presentation.refactor_view.node

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultViewModelFactoryProvider(private val activity: ComponentActivity) :
    () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
