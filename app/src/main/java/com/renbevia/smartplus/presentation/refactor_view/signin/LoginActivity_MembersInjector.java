package com.renbevia.smartplus.presentation.refactor_view.signin;

import dagger.android.DispatchingAndroidInjector;

// Written by hand in the shape Dagger generates (kapt does not run beside the synthetic plugin); it
// sets the @Inject member of LoginActivity for DaggerApplicationComponent.
public final class LoginActivity_MembersInjector {
    private LoginActivity_MembersInjector() {
    }

    public static void injectFragmentDispatchingAndroidInjector(
            LoginActivity instance, DispatchingAndroidInjector<Object> fragmentDispatchingAndroidInjector) {
        instance.fragmentDispatchingAndroidInjector = fragmentDispatchingAndroidInjector;
    }
}
