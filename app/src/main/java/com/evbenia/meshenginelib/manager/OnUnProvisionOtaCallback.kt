/*
 * Three listener methods for one update run, through which the implementer receives the versions,
 * the progress and the final status.
 */
package com.evbenia.meshenginelib.manager

import com.telink.ota.fundation.StatusCode

/** Start (versions read), progress and end of an UnProvisionOtaManager update. */
interface OnUnProvisionOtaCallback {
    fun onStart(deviceVersion: String, cloudVersion: String)
    fun onProgress(progress: Int)
    fun onEnd(success: Boolean, msg: StatusCode)
}
