package com.renbevia.smartplus.cloud

import co.yonomi.thincloud.tcsdk.thincloud.models.Command
import com.renbevia.smartplus.room.DeviceEntity

/**
 * A cloud command waiting in the handler's window, with the mesh name and row of its device.
 */
class MultiCustom(val mDeviceName: String, val mDeviceCommand: Command, val mDeviceEntity: DeviceEntity)
