package com.renbevia.smartplus.presentation.refactor_view.home;

import com.renbevia.smartplus.utils.AnalyticsManager;

// Written by hand in the shape Dagger generates (kapt does not run beside the synthetic plugin); it
// sets the @Inject member of MeshRepairActivity for DaggerApplicationComponent.
public final class MeshRepairActivity_MembersInjector {
    private MeshRepairActivity_MembersInjector() {
    }

    public static void injectMAnalyticsManager(MeshRepairActivity instance, AnalyticsManager mAnalyticsManager) {
        instance.mAnalyticsManager = mAnalyticsManager;
    }
}
