/*
 * Supplies a new, empty Boolean MutableLiveData on each call.
 */
package com.renbevia.smartplus.presentation.refactor_view.adddevice

import androidx.lifecycle.MutableLiveData

object PutInitializer : () -> MutableLiveData<Boolean> {
    override fun invoke(): MutableLiveData<Boolean> = MutableLiveData()
}
