/*
 * Extension that suspends until MeshConfigManager's mesh configuration request returns.
 */
package com.renbevia.smartplus.meshmanagement

suspend fun TLMeshEngine.fetchMeshConfig(){
    MeshConfigManager.requestMeshConfig()
}
