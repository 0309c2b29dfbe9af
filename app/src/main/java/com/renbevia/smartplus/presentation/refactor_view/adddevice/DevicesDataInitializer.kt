/*
 * Supplies a new, empty MutableLiveData on each call, typed to hold a flag, two strings with a
 * BluetoothDevice, and a string.
 */
package com.renbevia.smartplus.presentation.refactor_view.adddevice

import android.bluetooth.BluetoothDevice
import androidx.lifecycle.MutableLiveData

object DevicesDataInitializer :
    () -> MutableLiveData<Triple<Boolean, Triple<String, String, BluetoothDevice>, String>> {
    override fun invoke(): MutableLiveData<Triple<Boolean, Triple<String, String, BluetoothDevice>, String>> =
        MutableLiveData()
}
