/*
 * Dagger module that builds one BleWrapper from the application Context and shares it as a
 * singleton with every injection site.
 */
package com.renbevia.smartplus.di.modules;

import android.content.Context;
import com.renbevia.smartplus.ble.BleWrapper;
import dagger.Module;
import dagger.Provides;
import javax.inject.Singleton;

@Module
public class BluetoothModule {
    @Provides
    @Singleton
    BleWrapper providesBleWrapper(Context context) {
        return new BleWrapper(context);
    }
}
