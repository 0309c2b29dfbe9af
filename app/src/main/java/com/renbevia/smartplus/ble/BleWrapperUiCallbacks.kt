/*
 * Groups the callbacks BleWrapper gives to screens; its state receiver fires the only one defined
 * here.
 */
package com.renbevia.smartplus.ble

interface BleWrapperUiCallbacks {
    /** Told when the phone's Bluetooth is switched on or off while a screen is shown. */
    interface InitializationCallback {
        fun onBleEnabled()
        fun onBleDisabled()
    }
}
