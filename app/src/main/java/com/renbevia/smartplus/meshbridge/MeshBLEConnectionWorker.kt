/*
 * WorkManager worker that runs the same reconnect step as the GCM task and always returns success,
 * so WorkManager never retries a run.
 */
package com.renbevia.smartplus.meshbridge

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** The periodic BLE job from Android 12 on (WorkManager); does what MeshBLEConnectionService does. */
class MeshBLEConnectionWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        reconnectMesh("MeshBLEConnectionWorker")
        return Result.success()
    }
}
