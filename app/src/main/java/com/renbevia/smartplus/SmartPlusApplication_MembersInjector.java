/*
 * Static setters that assign the injected objects straight into the application's fields. The
 * private constructor keeps the class from being instantiated.
 */
package com.renbevia.smartplus;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import dagger.android.DispatchingAndroidInjector;

// Written by hand in the shape Dagger generates (kapt does not run beside the synthetic plugin); it
// sets the two @Inject members of SmartPlusApplication for DaggerApplicationComponent.
public final class SmartPlusApplication_MembersInjector {
    private SmartPlusApplication_MembersInjector() {
    }

    public static void injectDispatchingAndroidInjector(
            SmartPlusApplication instance, DispatchingAndroidInjector<Object> dispatchingAndroidInjector) {
        // This assignment works because a Kotlin lateinit property exposes its backing field with
        // the property's own visibility, which here is public.
        instance.dispatchingAndroidInjector = dispatchingAndroidInjector;
    }

    public static void injectFirebaseJobDispatcher(
            SmartPlusApplication instance, FirebaseJobDispatcher firebaseJobDispatcher) {
        instance.firebaseJobDispatcher = firebaseJobDispatcher;
    }
}
