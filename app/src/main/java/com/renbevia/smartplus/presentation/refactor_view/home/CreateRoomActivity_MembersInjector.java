package com.renbevia.smartplus.presentation.refactor_view.home;

import com.renbevia.smartplus.utils.AnalyticsManager;

// Written by hand in the shape Dagger generates (kapt does not run beside the synthetic plugin); it
// sets the @Inject member of CreateRoomActivity for DaggerApplicationComponent.
public final class CreateRoomActivity_MembersInjector {
    private CreateRoomActivity_MembersInjector() {
    }

    public static void injectMAnalyticsManager(CreateRoomActivity instance, AnalyticsManager mAnalyticsManager) {
        instance.mAnalyticsManager = mAnalyticsManager;
    }
}
