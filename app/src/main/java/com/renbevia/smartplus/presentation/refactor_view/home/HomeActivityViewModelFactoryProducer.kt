/*
 * Gives the activity's view-model factory in the form of a no-argument function, the
 * function-typed shape Kotlin lazy view-model lookups take as their factory source.
 */
package com.renbevia.smartplus.presentation.refactor_view.home

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Supplies the activity's default factory, read each time this is invoked.
 */
internal class HomeActivityViewModelFactoryProducer(
    private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory
{
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
