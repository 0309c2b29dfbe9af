/*
 * Routes injection requests to the right dagger-android injector. The activity overload delegates
 * to Dagger, which uses the application's injector, while the fragment overload does its own
 * search and takes androidx fragments.
 */
package com.renbevia.smartplus.di.modules;

import android.app.Activity;
import androidx.fragment.app.Fragment;
import dagger.android.HasAndroidInjector;

/** Injects an activity through the application, and an androidx fragment through its nearest HasAndroidInjector. */
public final class AndroidInjection {
    private AndroidInjection() {
    }

    public static void inject(Activity activity) {
        dagger.android.AndroidInjection.inject(activity);
    }

    /** Looks at the parent fragments, then the host activity, then the application. */
    public static void inject(Fragment fragment) {
        Object holder = fragment.getParentFragment();
        // Stops at the nearest parent that has an injector, so an inner injector wins over outer
        // ones.
        while (holder != null && !(holder instanceof HasAndroidInjector)) {
            holder = ((Fragment) holder).getParentFragment();
        }
        if (holder == null) {
            // requireActivity throws IllegalStateException for a fragment that is not attached, so
            // call this only after attachment.
            Activity activity = fragment.requireActivity();
            holder = activity instanceof HasAndroidInjector ? activity : activity.getApplication();
        }
        if (!(holder instanceof HasAndroidInjector)) {
            throw new IllegalArgumentException("No injector was found for " + fragment.getClass().getName());
        }
        ((HasAndroidInjector) holder).androidInjector().inject(fragment);
    }
}
