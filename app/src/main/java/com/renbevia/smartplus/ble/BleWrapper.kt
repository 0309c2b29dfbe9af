/*
 * Reads the adapter afresh on each use; without one, isBluetoothEnabled is false and switching
 * does nothing. Screens register the receiver while they are shown, and state changes reach the
 * one callback that was set last.
 */
package com.renbevia.smartplus.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/** The phone's Bluetooth adapter for the screens: its state, switching it, and telling the shown screen when it changes. */
@SuppressLint("MissingPermission")
class BleWrapper(private val context: Context) {
    private var uiCallback: BleWrapperUiCallbacks.InitializationCallback? = null

    private val adapter: BluetoothAdapter?
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter

    val isBluetoothEnabled: Boolean
        get() = adapter?.isEnabled == true

    private val bleReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            // Only the final on and off states are passed on; the turning-on and turning-off
            // steps, and a missing extra, are ignored.
            when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                BluetoothAdapter.STATE_ON -> uiCallback?.onBleEnabled()
                BluetoothAdapter.STATE_OFF -> uiCallback?.onBleDisabled()
            }
        }
    }

    fun setUiInitializationCallback(callback: BleWrapperUiCallbacks.InitializationCallback) {
        uiCallback = callback
    }

    fun registerBleReceiver() {
        context.registerReceiver(bleReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    fun unregisterBleReceiver() {
        // Throws IllegalArgumentException if the receiver is not registered, so each call must
        // pair with registerBleReceiver.
        context.unregisterReceiver(bleReceiver)
    }

    fun enableBluetooth() {
        // Returns before the adapter changes; the outcome arrives later through the receiver.
        adapter?.enable()
    }

    fun disableBluetooth() {
        adapter?.disable()
    }
}
