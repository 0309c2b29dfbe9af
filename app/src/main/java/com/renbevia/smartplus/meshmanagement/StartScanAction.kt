/*
 * Command function that starts a device search; found devices pass through ScanEventHandler to the
 * engine and on to onCompletion.
 */
package com.renbevia.smartplus.meshmanagement

import android.bluetooth.BluetoothDevice
import com.evbenia.meshenginelib.apihelper.MeshDeviceSearchHelper
import com.renbevia.smartplus.utils.logfile.FileWrite
import java.util.UUID

internal class StartScanAction(
    val engine: TLMeshEngine,
    val onCompletion: (MeshCommand, BluetoothDevice?, String, UUID) -> Unit
) : Function1<MeshCommand, Pair<MeshState, String>> {
    override fun invoke(command: MeshCommand): Pair<MeshState, String> {
        FileWrite.getInstance().save("start scan", FileWrite.Level.INFO)

        // Scanning runs for 30000 ms (30 s), and results arrive later through the callback, so
        // success here only means the scan started.
        MeshDeviceSearchHelper.start(
            timeout = 30000L,
            callback = ScanEventHandler(this, command)
        )
        // The returned state is always ENGINE_SUCCESS.
        return Pair(MeshState.ENGINE_SUCCESS, "start successfully")
    }
}
