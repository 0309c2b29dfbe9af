/*
 * One callback pair serves every ThinCloudManager call, and the calls are told apart by cmd.
 */
package com.renbevia.smartplus.api

/**
 * Receives the result of a ThinCloudManager call on the main thread; cmd is the name of the call.
 */
interface ITCManagerCallback {
    /**
     * obj is usually the Retrofit response; verifyUser passes an Int instead.
     */
    fun responseSuccess(cmd: String, obj: Any?)

    /** code is the HTTP status with the error body as message, 0 when the server was not reached, -1 for other failures. */
    fun responseError(cmd: String, code: Int, message: String?)
}
