/*
 * Wraps an activity as a no-argument function that returns its ViewModelStore, read on every call.
 */
package com.renbevia.smartplus.refactor_common

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

private class ViewModelStoreProvider(private val activity: ComponentActivity) :
    () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
