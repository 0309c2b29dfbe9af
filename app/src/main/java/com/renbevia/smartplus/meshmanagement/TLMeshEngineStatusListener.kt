/*
 * Turns mesh layer callbacks into changes on the engine passed in, and keeps no state of its own.
 * Proxy connection results become network status dispatches, and node phase events go to the
 * engine's nodePhaseCallBack. Crash and reconnect-threshold signals set engine fields. Sequence
 * changes start an IO coroutine on the engine's job that may raise the stored user's IV index in
 * the Room database.
 */
package com.renbevia.smartplus.meshmanagement

import androidx.preference.PreferenceManager
import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo
import com.evbenia.meshenginelib.telinkbase.model.NodePhaseStatusChangedEvent
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.utils.logfile.FileWrite
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Forwards mesh status to the engine: TLMeshEngine calls it on proxy connection changes and network
 * info updates. On/off, HSL, lightness and CTL reports are ignored here.
 */
class TLMeshEngineStatusListener(private val engine: TLMeshEngine) {

    fun onOnOff(nodeInfo: NodeInfo, status: Int) {
    }

    fun onHSL(nodeInfo: NodeInfo, hue: Int, saturation: Int, lightness: Int, remainingTime: Int) {
    }

    fun onLightness(nodeInfo: NodeInfo, presentLightness: Int, targetLightness: Int, remainingTime: Int) {

    }

    /**
     * Both outcomes use the same dispatch, so listeners tell them apart by the command string:
     * CONNECT_NETWORK with CONNECT_SUCCESS, or DISCONNECT_NETWORK with CONNECT_ERROR.
     */
    fun onProxyConnect(isConnected: Boolean) {
        FileWrite.getInstance().save("Mesh isConnected $isConnected", FileWrite.Level.INFO)
        LogHelper.w(TLMeshEngine.TAG, "isConnected $isConnected")
        if (isConnected) {
            engine.dispatchNetworkStatusChangeHandler(
                MeshCommand.CONNECT_NETWORK.str,
                MeshState.CONNECT_SUCCESS
            )
        } else {
            engine.dispatchNetworkStatusChangeHandler(
                MeshCommand.DISCONNECT_NETWORK.str,
                MeshState.CONNECT_ERROR
            )
        }
    }

    fun onNodePhaseStatus(event: NodePhaseStatusChangedEvent) {
        with(event){
            LogHelper.w(TLMeshEngine.TAG, "received onNodePhaseStatus nodeName -> ${this.nodeInfo.name} status -> ${this.status}  phase -> ${this.phase}")
            FileWrite.getInstance().save("received onNodePhaseStatus nodeName -> ${this.nodeInfo.name} status -> ${this.status}  phase -> ${this.phase}", FileWrite.Level.INFO)
            // If no nodePhaseCallBack is set on the engine, the event is only logged.
            engine.nodePhaseCallBack?.invoke(this)
        }

    }

    fun onCTL(
        nodeInfo: NodeInfo,
        presentLightness: Int,
        presentTemp: Int,
        targetLightness: Int,
        targetTemp: Int,
        remainingTime: Int
    ) {

    }

    fun onMeshSeqChanged(ivIndex: Int, sequenceNumber: Int) {
        LogHelper.w(TLMeshEngine.TAG, "isMeshSeqChanged ivIndex:$ivIndex sequenceNumber$sequenceNumber")
        FileWrite.getInstance().save("iv - $ivIndex, seq - $sequenceNumber",FileWrite.Level.INFO)

        // Runs off the calling thread, so the callback returns at once and the database work
        // happens later on the engine's job.
        engine.job.launch(Dispatchers.IO) {
            // While the engine reports no network connection, the user record is neither read nor
            // written.
            if (!engine.isNetworkConnected()) {
                return@launch
            }
            val sp = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
            val userId = sp.getString("user_id", "") ?: ""
            val user = AppDatabase.getInstance().userDao.getUser(userId)
            // first() suspends until the DAO flow emits once and takes that snapshot; null means
            // no user is stored for this id.
            val localUser = user.first()
            // Only persist a newer IV index for the stored user
            if (localUser != null && localUser.ivIndex < ivIndex) {
                FileWrite.getInstance()
                    .save("ivIndexChanged ->$ivIndex,sequenceNumber$sequenceNumber", FileWrite.Level.INFO)
                // Only ivIndex is changed on the fetched object; sequenceNumber is logged but
                // never persisted. Example: stored 5, reported 6, saved as 6; reported 5 or 4,
                // nothing written.
                localUser.apply {
                    this.ivIndex = ivIndex
                }
                AppDatabase.getInstance().userDao.updateUser(localUser)
            }
        }
    }

    fun onMeshCrashed() {
        LogHelper.w(TLMeshEngine.TAG, "received the callback that the network being used is crashed, need reset network manually!")
        FileWrite.getInstance().save(
            "received the callback that the network being used is crashed, need reset network manually!",
            FileWrite.Level.INFO)
        // Nothing in this class sets the health back, so the CRASHED state stays until other
        // engine code changes it.
        engine.mCurrentNetworkHealthy = MeshEngine.NetworkInfoHealthy.CRASHED
    }

    fun onReconnectReachThreshold() {
        // This only sets the flag to true; nothing here clears it.
        engine.mReconnectReachThresHold = true
    }

}
