/*
 * Sets up the process-wide pieces once, when the process starts, and acts as the root injector.
 * Dagger fills the two @Inject fields during inject(this), and from then on screens get their
 * dependencies through androidInjector(). The static appContext lets code without a Context reach
 * preferences.
 */
package com.renbevia.smartplus

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import co.yonomi.thincloud.tcsdk.ThincloudSDK
import com.evbenia.meshenginelib.MeshEngineConfig
import com.firebase.jobdispatcher.FirebaseJobDispatcher
import com.renbevia.smartplus.cloud.YonomiMeshCommandHandler2
import com.renbevia.smartplus.di.components.DaggerApplicationComponent
import com.renbevia.smartplus.meshmanagement.TLMeshEngine
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.utils.ActivityStackManager
import com.renbevia.smartplus.utils.Utility
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasAndroidInjector
import javax.inject.Inject

/**
 * The app: keeps the application context, opens the database, builds the Dagger graph (which
 * injects the screens), starts the mesh engine and hands the cloud's commands to the mesh handler,
 * in that order.
 */
class SmartPlusApplication : Application(), HasAndroidInjector, Configuration.Provider {

    @Inject
    lateinit var dispatchingAndroidInjector: DispatchingAndroidInjector<Any>

    @Inject
    lateinit var firebaseJobDispatcher: FirebaseJobDispatcher

    override fun onCreate() {
        super.onCreate()
        // This comes first because other code reads appContext (the token manager's preferences,
        // for example), and reading a lateinit before it is set throws
        // UninitializedPropertyAccessException.
        appContext = applicationContext
        registerActivityLifecycleCallbacks(ActivityStackManager)
        Utility.setInternalMeshFolderPath(this)
        AppDatabase.open(this)
        // Fills dispatchingAndroidInjector and firebaseJobDispatcher through
        // SmartPlusApplication_MembersInjector; before this line both fields are unset.
        DaggerApplicationComponent.builder().application(this).build().inject(this)
        TLMeshEngine.init(this, MeshEngineConfig())
        ThincloudSDK.setHandler(YonomiMeshCommandHandler2())
    }

    /**
     * AndroidInjection falls back to this injector for activities, and for fragments that have no
     * closer injector.
     */
    override fun androidInjector(): AndroidInjector<Any> = dispatchingAndroidInjector

    // WorkManager starts on first use where the start-up provider has not run (Robolectric runs no manifest provider).
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    companion object {
        // Read both as the property and as getAppContext(); the JVM name keeps the two apart.
        @get:JvmName("appContext")
        lateinit var appContext: Context

        fun getAppContext(): Context = appContext
    }
}
