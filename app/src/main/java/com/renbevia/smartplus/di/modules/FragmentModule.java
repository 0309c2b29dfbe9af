/*
 * Dagger-android bindings that let the listed fragments receive members injection. Each abstract
 * method yields a subcomponent for one fragment type. A fragment left out of this list fails at
 * the moment it asks to be injected.
 */
package com.renbevia.smartplus.di.modules;

import com.renbevia.smartplus.presentation.refactor_view.createaccount.CreateAccountFragment;
import com.renbevia.smartplus.presentation.refactor_view.createaccount.VerificationFragment;
import com.renbevia.smartplus.presentation.refactor_view.forgetpassword.ForgetPasswordFragment;
import com.renbevia.smartplus.presentation.refactor_view.room.DeviceListFragment;
import com.renbevia.smartplus.presentation.refactor_view.room.MasterControlFragment;
import com.renbevia.smartplus.presentation.refactor_view.signin.LoginFragment;
import dagger.Module;
import dagger.android.ContributesAndroidInjector;

/** One injector for each injected fragment; dagger-android-processor writes the FragmentModule_Bind* classes from it. */
@Module
public abstract class FragmentModule {
    /**
     * Only each method's return type matters; the methods are never called, and their names only
     * need to be distinct.
     */
    @ContributesAndroidInjector abstract LoginFragment bindLoginFragment();
    @ContributesAndroidInjector abstract CreateAccountFragment bindCreateAccountFragment();
    @ContributesAndroidInjector abstract VerificationFragment bindVerificationFragment();
    @ContributesAndroidInjector abstract ForgetPasswordFragment bindForgetPasswordFragment();
    @ContributesAndroidInjector abstract MasterControlFragment bindMasterControlFragment();
    @ContributesAndroidInjector abstract DeviceListFragment bindDeviceListFragment();
}
