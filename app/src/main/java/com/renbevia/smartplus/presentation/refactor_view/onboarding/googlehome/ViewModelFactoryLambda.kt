/*
 * Function object that reads the activity's default ViewModelProvider.Factory each time it is
 * invoked, not once at construction.
 */
package com.renbevia.smartplus.presentation.refactor_view.onboarding.googlehome

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal class ViewModelFactoryLambda(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
