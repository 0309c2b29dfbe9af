/*
 * Supplies a new, empty MutableLiveData on each call, typed to hold two Ints and a String.
 */
package com.renbevia.smartplus.presentation.refactor_view.adddevice

import androidx.lifecycle.MutableLiveData

object ProgressUpdateInitializer : () -> MutableLiveData<Triple<Int, Int, String>> {
    override fun invoke(): MutableLiveData<Triple<Int, Int, String>> = MutableLiveData()
}
