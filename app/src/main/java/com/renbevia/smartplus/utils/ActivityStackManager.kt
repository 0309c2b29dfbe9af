/*
 * Mirrors the activity lifecycle into a list: creation adds an entry and destruction removes it,
 * so finishActivities can close screens by class from anywhere in the app.
 */
package com.renbevia.smartplus.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Keeps the live activities (SmartPlusApplication registers it) so one screen can close others. */
object ActivityStackManager : Application.ActivityLifecycleCallbacks {

    /**
     * Kept in creation order and may hold several instances of one class. It is touched only by
     * the lifecycle callbacks and finishActivities.
     */
    private val activities = mutableListOf<Activity>()

    /**
     * Matches exact runtime classes, so a subclass of a listed class stays open. finish only asks
     * the system to close the activity; its entry leaves the list later, in onActivityDestroyed,
     * after filter has already copied the matches.
     */
    fun finishActivities(vararg classes: Class<out Activity>) {
        activities.filter { it.javaClass in classes }.forEach { it.finish() }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activities.add(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        activities.remove(activity)
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
