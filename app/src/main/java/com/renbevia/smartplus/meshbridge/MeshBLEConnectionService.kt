/*
 * Periodic task that keeps the phone attached to the light mesh. Each run checks the shared
 * engine's connection, writes the result to the log file, and asks the engine to connect when the
 * link is down. The task reports success whether or not that connection attempt works.
 */
package com.renbevia.smartplus.meshbridge

import com.google.android.gms.gcm.GcmNetworkManager
import com.google.android.gms.gcm.GcmTaskService
import com.google.android.gms.gcm.TaskParams
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.utils.logfile.FileWrite

/** The periodic BLE job below Android 12 (GCM): reconnects the phone to the mesh, so cloud commands keep reaching the lights. */
class MeshBLEConnectionService : GcmTaskService() {
    override fun onRunTask(params: TaskParams): Int {
        reconnectMesh("MeshBLEConnectionService")
        return GcmNetworkManager.RESULT_SUCCESS
    }
}

/** Connects the mesh network when it is not connected; the GCM service and the worker share it. */
internal fun reconnectMesh(job: String) {
    val engine = MeshEngineManager.shared.mEngine
    val connected = engine.isNetworkConnected()
    FileWrite.instance.save("$job runs, mesh connected: $connected")
    if (!connected) engine.connectNetwork()
}
