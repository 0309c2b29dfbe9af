/*
 * Starts, stops and configures the singleton MeshService with MeshCore as its event handler, and
 * keeps a started flag so that repeated start() or stop() calls are ignored. start() sets up the
 * service, registers one listener on MeshCore for the auto-connect login, disconnected and
 * mesh-empty events, and loads the current mesh without connecting. updateMesh() pushes a mesh to
 * MeshCore and to the service, marks every node offline and, by default, starts auto-connect.
 * destroy() stops the service and also unregisters that listener.
 */
package com.evbenia.meshenginelib.core

import android.content.Context
import android.os.Handler

import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.telinkbase.model.AppSettings
import com.evbenia.meshenginelib.telinkbase.model.MeshInfo
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo
import com.telink.ble.mesh.core.message.MeshMessage
import com.telink.ble.mesh.core.message.generic.OnOffGetMessage
import com.telink.ble.mesh.foundation.EventListener
import com.telink.ble.mesh.foundation.MeshConfiguration
import com.telink.ble.mesh.foundation.MeshService
import com.telink.ble.mesh.foundation.event.AutoConnectEvent
import com.telink.ble.mesh.foundation.event.MeshEvent
import com.telink.ble.mesh.foundation.parameter.AutoConnectParameters

/**
 * start() registers the listener on the current MeshCore for three event types.
 */
object MeshServiceHelper {
      private const val TAG="MeshServiceHelper"
    /**
     * The getter is renamed on the JVM because the property getter and the isServiceStart()
     * function would otherwise have the same JVM signature.
     */
    @get:JvmName("serviceStarted")
    var isServiceStart = false
        private set
    /**
     * event!! throws if the bus passes null.
     */
    private val eventListener: EventListener<String> = EventListener<String> { event ->
        LogHelper.i(TAG, event!!.getType())
        when (event.getType()) {
            // On login the service's online-status setting is copied into AppSettings, and when it
            // is off, node states have to be requested instead.
            AutoConnectEvent.EVENT_TYPE_AUTO_CONNECT_LOGIN -> {
                AppSettings.ONLINE_STATUS_ENABLE = MeshService.getInstance().getOnlineStatus()
                LogHelper.i(TAG, "ONLINE_STATUS_ENABLE: " + AppSettings.ONLINE_STATUS_ENABLE)
                if (!AppSettings.ONLINE_STATUS_ENABLE) {
                    MeshService
                            .getInstance()
                            .onlineStatus
                    // The get is sent to 0xFFFF, the mesh all-nodes address, with the mesh's
                    // default app key index and the value of getOnlineCountInAll() as its third
                    // argument.
                    val onlineCount:Int = MeshCore.getInstance().getCurrentMeshInfo().getOnlineCountInAll()
                    val message: MeshMessage = OnOffGetMessage.getSimple(
                            0xFFFF, MeshCore.getInstance().getCurrentMeshInfo().getDefaultAppKeyIndex(), onlineCount)
                    MeshService.getInstance().sendMeshMessage(message)
                }
            }
            // These types are registered in start() but handled only by the type log line above.
            MeshEvent.EVENT_TYPE_DISCONNECTED, MeshEvent.EVENT_TYPE_MESH_EMPTY -> {
            }
        }
    }

    private val eHandler: Handler
    fun start(context: Context) {
        if (isServiceStart) {
            LogHelper.i(TAG, "meshService has been run")
            return
        } else {
            LogHelper.i(TAG, "startMeshService")
            startMeshService(context)
            // Clears any registration left by an earlier start(), because stop() keeps the
            // listener on MeshCore.
            MeshCore.getInstance().removeEventListener(eventListener)
            MeshCore.getInstance().addEventListener(AutoConnectEvent.EVENT_TYPE_AUTO_CONNECT_LOGIN, eventListener)
            MeshCore.getInstance().addEventListener(MeshEvent.EVENT_TYPE_DISCONNECTED, eventListener)
            MeshCore.getInstance().addEventListener(MeshEvent.EVENT_TYPE_MESH_EMPTY, eventListener)
            // isAutoConnect is false, so the mesh is set up and the nodes are reset, but no
            // connection is started here.
            updateMesh(MeshCore.getInstance().getCurrentMeshInfo(),false)
            // The flag is set only after setup, so an exception above leaves the helper not
            // started and start() can run again.
            isServiceStart = true
        }
    }

    private fun startMeshService(context: Context) {
        LogHelper.i(TAG, "startMeshService")
        MeshService.getInstance().init(context, MeshCore.getInstance())
    }

    fun stop() {
        if (!isServiceStart) {
            LogHelper.i(TAG, "meshService has been stop")
            return
        }else
        {
            // The listener stays on MeshCore here, and only destroy() removes it.
            MeshService.getInstance().clear()
            isServiceStart = false
            LogHelper.i(TAG, "stopMeshService")
        }
    }

    fun destroy() {
        stop()
        // The next start() registers the listener again.
        MeshCore.getInstance().removeEventListener(eventListener)
    }

    fun isServiceStart(): Boolean {
        return isServiceStart
    }

    fun enableBluetooth() {
        MeshService.getInstance().enableBluetooth()
    }

    fun isBluetoothEnabled(): Boolean {
        return MeshService.getInstance().isBluetoothEnabled()
    }

    fun autoConnect() {
        LogHelper.i(TAG, "autoConnect")
        MeshService.getInstance().autoConnect(AutoConnectParameters())
    }

    val isConnected: Boolean
        /**
         * Renamed on the JVM so it does not clash with the isConnected() function.
         */
        @JvmName("connected") get() = isConnected()

    fun isConnected(): Boolean {
        // Before start() the service is not asked at all.
        return if (!isServiceStart) {
            false
        } else {
            MeshService.getInstance().isProxyLogin()
        }
    }

    private fun resetNodeStatus(meshInfo: MeshInfo) {
        LogHelper.i(TAG, "resetNodeStatus")
        // Every node shows as offline with lum and temp at 0 until something sets them again.
        for (nodeInfo in meshInfo.nodes) {
            nodeInfo.setOnOff(NodeInfo.ON_OFF_STATE_OFFLINE)
            nodeInfo.lum = 0
            nodeInfo.temp = 0
        }
    }


    fun sendMsg(meshMessage: MeshMessage): Boolean {
        return MeshService.getInstance().sendMeshMessage(meshMessage)
    }

    /**
     * Work runs in a fixed order: MeshCore, then the service configuration, then the node reset,
     * then an optional connect. start() passes false.
     */
    fun updateMesh(meshInfo: MeshInfo, isAutoConnect: Boolean = true) {
        LogHelper.i(TAG, "updateMesh " + meshInfo.getName())
        MeshCore.getInstance().updateMesh(meshInfo)
        val meshNetwork: MeshConfiguration = meshInfo.convertToConfiguration()
        MeshService.getInstance().setupMeshNetwork(meshNetwork)
        LogHelper.i(TAG, "setup meshService")
        resetNodeStatus(meshInfo)
        LogHelper.i(TAG, "resetNodeStatus")
        if (isAutoConnect) {
            autoConnect()
        }
    }

    init {
        LogHelper.i(TAG, "MeshServiceHelper init")
        // The no-argument Handler binds to the Looper of the thread that first initialises this
        // object and fails if that thread has no Looper.
        eHandler = Handler()
    }


}
