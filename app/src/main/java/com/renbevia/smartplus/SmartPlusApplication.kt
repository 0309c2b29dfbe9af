package com.renbevia.smartplus

import android.app.Application
import android.content.Context
import co.yonomi.thincloud.tcsdk.ThincloudSDK
import com.evbenia.meshenginelib.MeshEngineConfig
import com.renbevia.smartplus.cloud.YonomiMeshCommandHandler2
import com.renbevia.smartplus.meshmanagement.TLMeshEngine
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.utils.ActivityStackManager
import com.renbevia.smartplus.utils.Utility

/**
 * The app: keeps the application context, opens the database, starts the mesh engine and hands
 * the cloud's commands to the mesh handler, in that order. The Dagger graph that injects the screens joins with the screens.
 */
class SmartPlusApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        registerActivityLifecycleCallbacks(ActivityStackManager)
        Utility.setInternalMeshFolderPath(this)
        AppDatabase.open(this)
        TLMeshEngine.init(this, MeshEngineConfig())
        ThincloudSDK.setHandler(YonomiMeshCommandHandler2())
    }

    companion object {
        // Read both as the property and as getAppContext(); the JVM name keeps the two apart.
        @get:JvmName("appContext")
        lateinit var appContext: Context

        fun getAppContext(): Context = appContext
    }
}
