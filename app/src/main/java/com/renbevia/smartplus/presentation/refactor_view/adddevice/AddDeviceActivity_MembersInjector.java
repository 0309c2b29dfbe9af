package com.renbevia.smartplus.presentation.refactor_view.adddevice;

import com.renbevia.smartplus.utils.AnalyticsManager;

// Written by hand in the shape Dagger generates (kapt does not run beside the synthetic plugin); it
// sets the @Inject member of AddDeviceActivity for DaggerApplicationComponent.
public final class AddDeviceActivity_MembersInjector {
    private AddDeviceActivity_MembersInjector() {
    }

    public static void injectMAnalyticsManager(AddDeviceActivity instance, AnalyticsManager mAnalyticsManager) {
        instance.mAnalyticsManager = mAnalyticsManager;
    }
}
