/*
 * Declares, for each listed activity, a subcomponent that can inject it. The generated classes put
 * each factory into the map that DispatchingAndroidInjector reads, keyed by the activity's class.
 * A screen missing from this list fails with IllegalArgumentException when it asks
 * AndroidInjection for injection. Lookup is by exact class, so a subclass of a listed activity
 * needs its own entry. The module only takes effect while ApplicationComponent's graph includes
 * it.
 */
package com.renbevia.smartplus.di.modules;

import com.renbevia.smartplus.presentation.refactor_view.about.AboutActivity;
import com.renbevia.smartplus.presentation.refactor_view.adddevice.AddDeviceActivity;
import com.renbevia.smartplus.presentation.refactor_view.applehomekit.AppleHomeKitActivity;
import com.renbevia.smartplus.presentation.refactor_view.firmware.FirmwareUpdateActivity;
import com.renbevia.smartplus.presentation.refactor_view.home.CreateRoomActivity;
import com.renbevia.smartplus.presentation.refactor_view.home.HomeActivity;
import com.renbevia.smartplus.presentation.refactor_view.home.MeshRepairActivity;
import com.renbevia.smartplus.presentation.refactor_view.node.NodeActivity;
import com.renbevia.smartplus.presentation.refactor_view.onboarding.MoreSpeakerActivity;
import com.renbevia.smartplus.presentation.refactor_view.onboarding.OnBoardingActivity;
import com.renbevia.smartplus.presentation.refactor_view.onboarding.googlehome.GoogleHomeActivity;
import com.renbevia.smartplus.presentation.refactor_view.preset.RoutinesActivity;
import com.renbevia.smartplus.presentation.refactor_view.profile.ProfileActivity;
import com.renbevia.smartplus.presentation.refactor_view.room.RoomActivity;
import com.renbevia.smartplus.presentation.refactor_view.routine.RoutineDetailActivity;
import com.renbevia.smartplus.presentation.refactor_view.routine.RoutineTaskActivity;
import com.renbevia.smartplus.presentation.refactor_view.routine.RoutineTaskDetailActivity;
import com.renbevia.smartplus.presentation.refactor_view.signin.LoginActivity;
import com.renbevia.smartplus.presentation.refactor_view.welcome.WelcomeActivity;
import dagger.Module;
import dagger.android.ContributesAndroidInjector;

/** One injector for each screen; dagger-android-processor writes the ActivityModule_Bind* classes from it. */
@Module
public abstract class ActivityModule {
    /**
     * Each method takes no arguments and returns the concrete activity type; its name only shapes
     * the generated class name. Adding a screen means a new method here plus an inject call in
     * that activity.
     */
    @ContributesAndroidInjector abstract WelcomeActivity bindWelcomeActivity();
    @ContributesAndroidInjector abstract HomeActivity bindHomeActivity();
    @ContributesAndroidInjector abstract RoomActivity bindRoomActivity();
    @ContributesAndroidInjector abstract NodeActivity bindNodeActivity();
    @ContributesAndroidInjector abstract AboutActivity bindAboutActivity();
    @ContributesAndroidInjector abstract LoginActivity bindLoginActivity();
    @ContributesAndroidInjector abstract CreateRoomActivity bindCreateRoomActivity();
    @ContributesAndroidInjector abstract AddDeviceActivity bindAddDeviceActivity();
    @ContributesAndroidInjector abstract FirmwareUpdateActivity bindFirmwareUpdateActivity();
    @ContributesAndroidInjector abstract ProfileActivity bindProfileActivity();
    @ContributesAndroidInjector abstract OnBoardingActivity bindOnBoardingActivity();
    @ContributesAndroidInjector abstract GoogleHomeActivity bindGoogleHomeActivity();
    @ContributesAndroidInjector abstract AppleHomeKitActivity bindAppleHomeKitActivity();
    @ContributesAndroidInjector abstract MeshRepairActivity bindMeshRepairActivity();
    /**
     * The generated class follows the method name (ActivityModule_BindPresetActivity), while the
     * injected type is RoutinesActivity.
     */
    @ContributesAndroidInjector abstract RoutinesActivity bindPresetActivity();
    @ContributesAndroidInjector abstract RoutineDetailActivity bindRoutineDetailActivity();
    @ContributesAndroidInjector abstract RoutineTaskActivity bindRoutineTaskActivity();
    @ContributesAndroidInjector abstract RoutineTaskDetailActivity bindRoutineTaskDetailActivity();
    /**
     * Listing one activity twice gives a duplicate map key, which Dagger rejects at compile time.
     */
    @ContributesAndroidInjector abstract MoreSpeakerActivity bindMoreSpeakerActivity();
}
