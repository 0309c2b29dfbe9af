package com.evbenia.meshenginelib.apihelper

/** Progress and end of a firmware update run by CyMeshOtaManager. */
interface OnOtaEventCallback {
    fun onProcess(process: Int, total: Int)
    fun onSuccess()
    fun onFailed(msg: String)
}
