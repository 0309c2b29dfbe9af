/*
 * Collects brightness replies from mesh devices into a shared map keyed by device name, and hands
 * the map to the fragment once enough devices have answered; once the shared flag is set, every
 * later reply does nothing.
 */
package com.renbevia.smartplus.presentation.refactor_view.room

import androidx.lifecycle.lifecycleScope
import com.renbevia.smartplus.meshmanagement.MeshCommand
import com.renbevia.smartplus.meshmanagement.MeshState
import com.renbevia.smartplus.utils.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal class BrightnessCommand(
    private val fragment: MasterControlFragment,
    private val isTimeup: Ref.BooleanRef,
    private val brightnessGroup: MutableMap<String, Int>,
    private val countOfDevices: Int
) : Function6<MeshCommand, Int, String, Int, Int, Int, Unit> {
    override fun invoke(
        type: MeshCommand,
        isSuccess: Int,
        deviceName: String,
        onOff: Int,
        brightness: Int,
        temperature: Int
    ) {
        // Every reply is handled on the main thread, so updates to the map and flag from separate
        // callbacks do not interleave.
        fragment.lifecycleScope.launch(Dispatchers.Main) {
            if (isTimeup.element) {
                return@launch
            }
            LogUtil.e("isSuccess $isSuccess brightness $brightness devicename $deviceName")
            // Only the first reply stored for a device counts.
            if (brightnessGroup.containsKey(deviceName)) {
                return@launch
            }
            if (MeshState.ENGINE_SUCCESS.value == isSuccess) {
                // Failed replies store nothing and do not count toward countOfDevices; successful
                // values are capped, so 80 is stored as 50 and 30 stays 30.
                val realBrightness = if (brightness > 50) {
                    50
                } else {
                    brightness
                }
                brightnessGroup[deviceName] = realBrightness
            }
            if (brightnessGroup.size >= countOfDevices) {
                LogUtil.d("--------Robin test handleBrightness by enough count")
                fragment.fetchBrightnessHandle?.removeCallbacksAndMessages(null)
                isTimeup.element = true
                fragment.handleBrightnesses(brightnessGroup)
            }
        }
    }
}
