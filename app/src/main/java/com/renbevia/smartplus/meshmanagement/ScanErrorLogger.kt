/*
 * Singleton error callback for scan commands that writes the failing state and message under the
 * engine's log tag.
 */
package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.log.LogHelper

internal object ScanErrorLogger : Function2<MeshCommand, Pair<MeshState, String>, Unit> {
    /**
     * Only logs the error pair; nothing is retried or reported onward.
     */
    override fun invoke(meshCommand: MeshCommand, pair: Pair<MeshState, String>) {
        LogHelper.i(TLMeshEngine.TAG, "scan error---->$pair")
    }
}
