/*
 * Dagger module for app-wide singletons. The Application is exposed as the Context. That Context
 * builds the job dispatcher and the analytics instance, and the analytics instance then feeds the
 * AnalyticsManager. Every provider is @Singleton, so the component hands out one shared instance
 * of each for its whole lifetime.
 */
package com.renbevia.smartplus.di.modules;

import android.app.Application;
import android.content.Context;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.renbevia.smartplus.utils.AnalyticsManager;
import dagger.Module;
import dagger.Provides;
import javax.inject.Singleton;

@Module
public class AppModule {
    @Provides
    @Singleton
    Context provideContext(Application application) {
        return application;
    }

    @Provides
    @Singleton
    FirebaseJobDispatcher getFirebaseDispatcher(Context context) {
        return new FirebaseJobDispatcher(new GooglePlayDriver(context));
    }

    @Provides
    @Singleton
    FirebaseAnalytics providesFireBaseAnalyticsInstance(Context context) {
        return FirebaseAnalytics.getInstance(context);
    }

    @Provides
    @Singleton
    AnalyticsManager providesAnalyticsManager(FirebaseAnalytics firebaseAnalytics) {
        return new AnalyticsManager(firebaseAnalytics);
    }
}
