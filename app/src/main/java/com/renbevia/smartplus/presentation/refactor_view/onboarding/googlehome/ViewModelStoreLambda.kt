/*
 * Function object that returns the activity's ViewModelStore at call time, not when built.
 */
package com.renbevia.smartplus.presentation.refactor_view.onboarding.googlehome

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class ViewModelStoreLambda(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
