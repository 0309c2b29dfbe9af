/*
 * Keeps every no-op behaviour of the base assistant and exposes one lazily created shared
 * instance.
 */
package com.renbevia.smartplus.meshmanagement

/** The Cypress side of the scan and unprovisioned firmware update; the Cypress SDK offers neither here. */
class CypressEngineBLEAssistant : MeshEngineBLEAssistant() {
    companion object {
        val shared: CypressEngineBLEAssistant by lazy { CypressEngineBLEAssistant() }
    }
}
