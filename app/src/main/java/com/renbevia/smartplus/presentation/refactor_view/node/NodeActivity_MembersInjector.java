package com.renbevia.smartplus.presentation.refactor_view.node;

import com.renbevia.smartplus.utils.AnalyticsManager;

// Written by hand in the shape Dagger generates (kapt does not run beside the synthetic plugin); it
// sets the @Inject member of NodeActivity for DaggerApplicationComponent.
public final class NodeActivity_MembersInjector {
    private NodeActivity_MembersInjector() {
    }

    public static void injectMAnalyticsManager(NodeActivity instance, AnalyticsManager mAnalyticsManager) {
        instance.mAnalyticsManager = mAnalyticsManager;
    }
}
