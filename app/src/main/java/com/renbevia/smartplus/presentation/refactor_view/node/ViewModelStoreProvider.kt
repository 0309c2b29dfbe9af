/*
 * Wraps an activity as a no-argument function returning the activity's ViewModelStore on each
 * call.
 */
package com.renbevia.smartplus.presentation.refactor_view.node

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(private val activity: ComponentActivity) :
    () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
