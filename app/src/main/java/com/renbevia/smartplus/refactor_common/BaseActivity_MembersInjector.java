/*
 * Fills BaseActivity's BLE wrapper, permission manager and fragment injector, one static method
 * per field. The methods are independent, so a component may call them in any order, but each
 * field stays unset until its own method runs. Each is a plain assignment, so a repeated call
 * overwrites and a null is stored as given.
 */
package com.renbevia.smartplus.refactor_common;

import com.renbevia.smartplus.ble.BleWrapper;
import com.renbevia.smartplus.utils.PermissionManager;
import dagger.android.DispatchingAndroidInjector;

// Written by hand in the shape Dagger generates (kapt does not run beside the synthetic plugin); it
// sets the three @Inject members of BaseActivity for DaggerApplicationComponent.
public final class BaseActivity_MembersInjector {
    private BaseActivity_MembersInjector() {
    }

    public static void injectMBleWrapper(BaseActivity instance, BleWrapper mBleWrapper) {
        instance.mBleWrapper = mBleWrapper;
    }

    public static void injectMPermissionManager(BaseActivity instance, PermissionManager mPermissionManager) {
        instance.mPermissionManager = mPermissionManager;
    }

    /**
     * Takes the injector typed with Object, the Java view of the Any-typed injector the activity
     * exposes to its fragments.
     */
    public static void injectFragmentDispatchingAndroidInjector(
            BaseActivity instance, DispatchingAndroidInjector<Object> fragmentDispatchingAndroidInjector) {
        instance.fragmentDispatchingAndroidInjector = fragmentDispatchingAndroidInjector;
    }
}
