/*
 * SmartPlusApplication builds it in onCreate through the Builder and then calls inject to fill its
 * fields.
 */
package com.renbevia.smartplus.di.components;

import android.app.Application;
import com.renbevia.smartplus.SmartPlusApplication;

/**
 * The app's graph, built by the hand-kept DaggerApplicationComponent from AppModule, BluetoothModule,
 * ActivityModule and FragmentModule. It carries no @Component, or Dagger would write a second
 * DaggerApplicationComponent.
 */
public interface ApplicationComponent {
    void inject(SmartPlusApplication app);

    interface Builder {
        /**
         * Binds the given Application into the graph; it must be called before build().
         */
        Builder application(Application application);

        ApplicationComponent build();
    }
}
