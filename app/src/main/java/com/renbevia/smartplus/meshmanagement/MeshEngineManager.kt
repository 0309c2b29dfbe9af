/*
 * Single entry point the screens use for mesh work. Engine calls go to the TLMeshEngine instance
 * and firmware updates to TeLinkEngineOTA.shared, and both are looked up on every access rather
 * than stored. Observers register through observeEnginesChanged and are taken off with
 * removeObserver, using the same owner.
 */
package com.renbevia.smartplus.meshmanagement

import androidx.lifecycle.LifecycleOwner

/** The engines the screens use: the mesh engine the application started, and the firmware update of nodes. */
class MeshEngineManager private constructor() {
    enum class EngineCategory {
        DefaultMeshEngineCate, TeLinkMeshEngineCate;

        /**
         * The value is the ordinal, so DefaultMeshEngineCate is 0 and TeLinkMeshEngineCate is 1.
         */
        val value: Int get() = ordinal
    }

    // Read both as mEngine and getMEngine().
    val mEngine: MeshEngine
        /**
         * JvmName renames the getter so that it does not clash with the explicit getMEngine below.
         */
        @JvmName("engine") get() = TLMeshEngine.getInstance()

    fun getMEngine(): MeshEngine = mEngine

    val mOTAEngine: MeshEngineOTA get() = TeLinkEngineOTA.shared

    /** Callers name the network handler in three ways; whichever is given is the one registered. */
    fun observeEnginesChanged(
        targetObject: LifecycleOwner,
        onCmdStatusChanged: ((String, Pair<MeshCommand, Any>) -> Unit)? = null,
        onStatusChanged: ((String, Int) -> Unit)? = null,
        onConnectStatusChanged: ((String, Int) -> Unit)? = null,
        onEngineErrorWhenConnect: ((String, Int) -> Unit)? = null
    ) = mEngine.observeEngineChanged(targetObject, onCmdStatusChanged, onStatusChanged ?: onConnectStatusChanged ?: onEngineErrorWhenConnect)

    fun removeObserver(targetObject: LifecycleOwner) = mEngine.removeObserver(targetObject)

    /** Picks the engine for a downloaded network: there is one, the TeLink engine, so it stays. */
    fun autoEngineSwitch() {}

    companion object {
        // Read both as shared and getShared().
        @get:JvmName("sharedManager")
        val shared = MeshEngineManager()

        fun getShared() = shared
    }
}
