/*
 * Turns a cloud command and the devices it resolves to into timed mesh operations on the first
 * device. accept waits 10 ms on the main looper, parses the command's "data" into a CRequest and
 * answers the response command with it. It then queues power, colour, brightness and temperature
 * steps through the shared YonomiMeshCommandHandler2. Each queued step fires at the handler's
 * current masterDelay, which is then raised by delayTime, so steps from this and later commands
 * run one after another. Hue-only and saturation-only requests skip the queue and read the light's
 * HSL at once.
 */
package com.renbevia.smartplus.cloud

import android.os.Handler
import android.os.Looper
import co.yonomi.thincloud.tcsdk.thincloud.models.Command
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.api.model.CRequest
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.room.DeviceEntity
import com.renbevia.smartplus.utils.Constants
import io.reactivex.functions.Consumer

/**
 * The handler supplies the shared state and callbacks; response, when not null, receives the
 * parsed request as its result.
 */
class BatchCommandConsumer(
    private val handler: YonomiMeshCommandHandler2,
    private val command: Command,
    private val response: Command?
) : Consumer<List<DeviceEntity>> {

    /**
     * An empty list does nothing, not even a reply. Only the first device is used, and command
     * names other than update_state only set mIsCommandArrived.
     */
    override fun accept(deviceList: List<DeviceEntity>) {
        // The post moves the work onto the main thread, so in this class the handler's shared
        // fields are only written from there.
        Handler(Looper.getMainLooper()).postDelayed({
            if (deviceList.size > 0) {
                handler.apply {
                    // Set true for every non-empty delivery; each queued step below sets it false
                    // again, so a hue-only or saturation-only request leaves it true.
                    mIsCommandArrived = true
                    when (command.name()) {
                        "update_state" -> {
                            requestDeviceName = deviceList[0].deviceName
                            pendingRequestCommand = command
                            // Stored on the shared handler, but the delayed blocks below read this
                            // command's own request, so a later command parsed before they run
                            // does not change what they send.
                            val request = Gson().fromJson(command.request().get("data"), CRequest::class.java)
                            mCRequest = request

                            // Sent before any mesh step runs, so it confirms the request was
                            // parsed, not that the light changed.
                            response?.response(Command.Response().result(Gson().toJsonTree(mCRequest) as JsonObject))

                            // Each mesh command is staggered by delayTime so they don't collide on the mesh
                            if (mCRequest.power != null && mCRequest.power!!) {
                                mIsCommandArrived = false
                                // Handler() binds to the current thread's looper, which here is
                                // the main looper because this code already runs inside the block
                                // posted above.
                                Handler().postDelayed(
                                    {
                                        val payload = JsonObject()
                                        payload.addProperty("power", Constants.KEY_SWITCH_ON)
                                        // The cloud copy of the device state is updated when the
                                        // step fires, just before the mesh call, not when the step
                                        // is queued.
                                        ThinCloudManager.updateDeviceWithID(command.deviceId(), payload)
                                        MeshEngineManager.shared.mEngine.setOnOff(
                                            deviceList[0].deviceName,
                                            Constants.KEY_SWITCH_ON
                                        ) { _, _, destinationAddress, status -> onOffComponent(destinationAddress, status) }
                                    }, masterDelay.toLong()
                                )
                                // Raised after scheduling, so the next step, from this or a later
                                // command, waits one more delayTime; nothing in this class lowers
                                // it.
                                masterDelay += delayTime
                            } else if (mCRequest.power != null) {
                                mIsCommandArrived = false
                                Handler().postDelayed(
                                    {
                                        val payload = JsonObject()
                                        payload.addProperty("power", Constants.KEY_SWITCH_OFF)
                                        ThinCloudManager.updateDeviceWithID(command.deviceId(), payload)
                                        MeshEngineManager.shared.mEngine.setOnOff(
                                            deviceList[0].deviceName,
                                            Constants.KEY_SWITCH_OFF
                                        ) { _, _, destinationAddress, status -> onOffComponent(destinationAddress, status) }
                                    }, masterDelay.toLong()
                                )
                                masterDelay += delayTime
                            }

                            // Colour is sent only when hue, saturation and brightness are all
                            // present; the brightness-only branch below then skips, so brightness
                            // is not sent twice.
                            if (mCRequest.hue != null && mCRequest.saturation != null && mCRequest.brightness != null) {
                                mIsCommandArrived = false
                                Handler().postDelayed(
                                    {
                                        changeColor(
                                            deviceList[0].deviceName,
                                            command.deviceId(),
                                            request.hue!!,
                                            request.saturation!!,
                                            request.brightness!!
                                        )
                                        // Cleared after colour, brightness and temperature steps,
                                        // but not after power steps.
                                        requestDeviceName = null
                                    },
                                    masterDelay.toLong()
                                )
                                masterDelay += delayTime
                            }

                            // Brightness goes out alone only when no hue, saturation or
                            // temperature came with it; with a temperature present, this branch is
                            // skipped.
                            if (mCRequest.brightness != null && mCRequest.hue == null && mCRequest.saturation == null && mCRequest.temperature == null) {
                                mIsCommandArrived = false
                                Handler().postDelayed(
                                    {
                                        changeBrightness(
                                            deviceList[0].deviceName,
                                            command.deviceId(),
                                            request.brightness!!
                                        )
                                        requestDeviceName = null
                                    },
                                    masterDelay.toLong()
                                )
                                masterDelay += delayTime
                            }

                            if (mCRequest.hue != null && mCRequest.brightness == null && mCRequest.saturation == null) {
                                // A lone hue is not sent here. The light's current HSL is read
                                // right away, with no delay and no change to masterDelay, and
                                // hslComponent receives the reply with brightness passed before
                                // hue and saturation.
                                MeshEngineManager.shared.mEngine.getHSL(
                                    deviceList[0].deviceName
                                ) { _, _, destinationAddress, hue, saturation, brightness -> hslComponent(destinationAddress, brightness, hue, saturation) }
                            }

                            // Mirrors the hue-only read for a saturation that arrives without hue
                            // or brightness.
                            if (mCRequest.saturation != null && mCRequest.hue == null && mCRequest.brightness == null) {
                                MeshEngineManager.shared.mEngine.getHSL(
                                    deviceList[0].deviceName
                                ) { _, _, destinationAddress, hue, saturation, brightness -> hslComponent(destinationAddress, brightness, hue, saturation) }
                            }

                            // Temperature is queued whenever it is present, in addition to any
                            // colour or brightness step above, and fires after them.
                            if (mCRequest.temperature != null) {
                                mIsCommandArrived = false
                                Handler().postDelayed(
                                    {
                                        changeTemperature(
                                            deviceList[0].deviceName,
                                            command.deviceId(),
                                            request.temperature!!
                                        )
                                        requestDeviceName = null
                                    },
                                    masterDelay.toLong()
                                )
                                masterDelay += delayTime
                            }
                        }
                    }
                }
            }
        }, 10)
    }
}
