/*
 * Lists the result codes in a fixed order; the ordinal is the code, so reordering entries changes
 * every returned value.
 */
package com.evbenia.meshenginelib

/** Check and command results of the engine; Checker.run returns the ordinal, so 0 is success. */
enum class MeshState {
    ENGINE_SUCCESS,
    ENGINE_ERR_INVALID_STATE,
    ENGINE_ERR_INVALID_ARGS,
    ENGINE_ERR_NOT_FOUND,
    ENGINE_SERVICE_NOT_CONNECTED,
    ENGINE_ERR_NOT_CONNECTED
}
