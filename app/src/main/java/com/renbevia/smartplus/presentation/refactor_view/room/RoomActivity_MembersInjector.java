package com.renbevia.smartplus.presentation.refactor_view.room;

import com.renbevia.smartplus.utils.AnalyticsManager;

// Written by hand in the shape Dagger generates (kapt does not run beside the synthetic plugin); it
// sets the @Inject member of RoomActivity for DaggerApplicationComponent.
public final class RoomActivity_MembersInjector {
    private RoomActivity_MembersInjector() {
    }

    public static void injectMAnalyticsManager(RoomActivity instance, AnalyticsManager mAnalyticsManager) {
        instance.mAnalyticsManager = mAnalyticsManager;
    }
}
