/*
 * Shared vocabulary of the mesh layer: the commands an engine runs, the result and provisioning
 * states it reports as ordinal numbers, the record of one observer's handlers, and the component
 * type codes. Because value is the ordinal, the order of the constants is part of the contract,
 * and inserting one shifts every later number.
 */
package com.renbevia.smartplus.meshmanagement

import android.bluetooth.BluetoothDevice
import androidx.lifecycle.LifecycleOwner
import java.util.UUID

/** The engine's commands; str names a command to the observers. */
enum class MeshCommand {
    ALL_NETWORKS, CURRENT_NETWORK, CREATE_NETWORK, OPEN_NETWORK, CLOSE_NETWORK, CONNECT_NETWORK, DISCONNECT_NETWORK,
    DELETE_NETWORK, IMPORT_NETWORK, EXPORT_NETWORK, CREATE_GROUP, DELETE_GROUP, GET_GROUP_DEVICE, MOVE_GROUP, RENAME_COM,
    PROVISION_DEVICE, RESET_DEVICE, ON_OFF, ON_OFF_GET, BRIGHTNESS, BRIGHTNESS_GET, CTL, CTL_GET, HSL, HSL_GET,
    START_SCAN, STOP_SCAN, START_TRACKING, STOP_TRACKING;

    /**
     * str is the constant's name, so HSL_GET gives "HSL_GET".
     */
    val str: String get() = name
}

/** Results and network states; Checker.run returns the ordinal, so value is the ordinal and success is 0. */
enum class MeshState {
    ENGINE_SUCCESS, ENGINE_ERR_INVALID_STATE, ENGINE_ERR_INVALID_ARGS, ENGINE_ERR_NOT_FOUND, ENGINE_SERVICE_NOT_CONNECTED,
    ENGINE_ERR_NOT_CONNECTED, ENGINE_TIME_OUT, ENGINE_ERR_NETWORK_DB, ENGINE_ERR_UNKNOWN,
    CONNECTING, CONNECT_SUCCESS, CONNECT_ERROR, ENGINE_PROVISION_STATUS_SUCCESS,
    /** the mesh-state flow's value while the proxy is connected */
    OnConnected;

    /**
     * For example, ENGINE_TIME_OUT is 6 and OnConnected is 13.
     */
    val value: Int get() = ordinal
}

/**
 * Provisioning steps reported by ordinal. FAILED is 0 and ENGINE_PROVISION_STATUS_SUCCESS is 4,
 * unlike MeshState's constant of the same name, which is 12.
 */
enum class MeshProvisionState {
    ENGINE_PROVISION_STATUS_FAILED, ENGINE_PROVISION_STATUS_STARTED, ENGINE_PROVISION_STATUS_IN_PROGRESS,
    ENGINE_PROVISION_STATUS_CONNECTING, ENGINE_PROVISION_STATUS_SUCCESS, ENGINE_PROVISION_STATUS_FINALIZE,
    ENGINE_PROVISION_STATUS_INTERMEDIATE, ENGINE_PROVISION_STATUS_OVER, ENGINE_PROVISION_PAUSED, ENGINE_PROVISION_INVALID_DEVICE;

    val value: Int get() = ordinal
}

/** The handlers one observer registered with observeEngineChanged. */
data class EngineChangeHandlerPair(
    val targetObject: LifecycleOwner,
    val cmdStateChangedHandler: ((String, Pair<MeshCommand, Any>) -> Unit)?,
    val networkChangedHandler: ((String, Int) -> Unit)?,
    val provisionChangedHandler: ((String, Int) -> Unit)?,
    val scanChangedHandler: ((BluetoothDevice?, String, UUID) -> Unit)?
)

/**
 * A command plus an integer result, the shape that CypressEngine's importNetworkFile passes to
 * onCompletion.
 */
typealias MeshDidReceiveMessageCallback = (MeshCommand, Int) -> Unit

// Component types getComponentType lists (the Cypress SDK's numbering).
const val DEVICE_TYPE_GENERIC_ON_OFF_CLIENT = 1
const val DEVICE_TYPE_GENERIC_LEVEL_CLIENT = 2
const val DEVICE_TYPE_GENERIC_ON_OFF_SERVER = 3
const val DEVICE_TYPE_GENERIC_LEVEL_SERVER = 4
const val DEVICE_TYPE_LIGHT_DIMMABLE = 5
const val DEVICE_TYPE_POWER_OUTLET = 6
const val DEVICE_TYPE_LIGHT_HSL = 7
const val DEVICE_TYPE_LIGHT_CTL = 8
const val DEVICE_TYPE_LIGHT_XYL = 9
const val DEVICE_TYPE_VENDOR_SPECIFIC = 10
