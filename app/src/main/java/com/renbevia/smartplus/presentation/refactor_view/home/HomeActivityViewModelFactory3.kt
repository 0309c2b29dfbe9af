package com.renbevia.smartplus.presentation.refactor_view.home

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Supplies the activity's default factory, read each time this is invoked.
 */
internal class HomeActivityViewModelFactory3(
    private val thisViewModels: ComponentActivity,
) : () -> ViewModelProvider.Factory
{
    override fun invoke(): ViewModelProvider.Factory {
        return thisViewModels.defaultViewModelProviderFactory
    }
}
