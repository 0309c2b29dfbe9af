/*
 * Mesh engine built on the shared MeshController singleton. Its one override imports a network
 * file under mProvisionName and reports success only when the controller returns a network name.
 */
package com.renbevia.smartplus.meshmanagement

import com.cypress.le.mesh.meshframework.MeshController

/** The engine on the Cypress SDK; it takes the network file the Cypress firmware update needs. */
class CypressEngine : MeshEngine() {

    override fun importNetworkFile(content: String, onCompletion: ((MeshCommand, Int) -> Unit)?): Pair<Int, String> {
        val name = mMeshController.importNetwork(mProvisionName, content)
        val state = if (name != null) MeshState.ENGINE_SUCCESS else MeshState.ENGINE_ERR_NETWORK_DB
        onCompletion?.invoke(MeshCommand.IMPORT_NETWORK, state.value)
        // The pair holds the state's ordinal and the imported name, or an empty name on failure,
        // so ENGINE_ERR_NETWORK_DB gives 7 and "".
        return state.value to (name ?: "")
    }

    companion object {
        val mMeshController: MeshController = MeshController.getInstance()
        val mInstance: CypressEngine by lazy { CypressEngine() }
    }
}
