/*
 * Wires the app's object graph with Dagger: the Application subclass, 19 activity classes and 6
 * fragment classes all get their fields from one component instance. The Builder takes the
 * Application and creates the two modules, and the constructor passes them to initialize.
 * initialize sets up one cached, lazily built provider per shared service (Context, job
 * dispatcher, BLE wrapper, Firebase Analytics, analytics manager), plus one provider per screen
 * that hands out a new subcomponent factory. Screens are injected through a
 * DispatchingAndroidInjector whose class-keyed map links each screen class to its factory
 * provider. That factory builds a subcomponent whose inject method fills the screen from the
 * component's shared providers, so every screen injected through the same component sees the same
 * cached services.
 */
package com.renbevia.smartplus.di.components;

import android.app.Application;
import android.content.Context;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.renbevia.smartplus.SmartPlusApplication;
import com.renbevia.smartplus.SmartPlusApplication_MembersInjector;
import com.renbevia.smartplus.ble.BleWrapper;
import com.renbevia.smartplus.di.modules.ActivityModule_BindAboutActivity;
import com.renbevia.smartplus.di.modules.ActivityModule_BindAddDeviceActivity;
import com.renbevia.smartplus.di.modules.ActivityModule_BindAppleHomeKitActivity;
import com.renbevia.smartplus.di.modules.ActivityModule_BindCreateRoomActivity;
import com.renbevia.smartplus.di.modules.ActivityModule_BindFirmwareUpdateActivity;
import com.renbevia.smartplus.di.modules.ActivityModule_BindGoogleHomeActivity;
import com.renbevia.smartplus.di.modules.ActivityModule_BindHomeActivity;
import com.renbevia.smartplus.di.modules.ActivityModule_BindLoginActivity;
import com.renbevia.smartplus.di.modules.ActivityModule_BindMeshRepairActivity;
import com.renbevia.smartplus.di.modules.ActivityModule_BindMoreSpeakerActivity;
import com.renbevia.smartplus.di.modules.ActivityModule_BindNodeActivity;
import com.renbevia.smartplus.di.modules.ActivityModule_BindOnBoardingActivity;
import com.renbevia.smartplus.di.modules.ActivityModule_BindPresetActivity;
import com.renbevia.smartplus.di.modules.ActivityModule_BindProfileActivity;
import com.renbevia.smartplus.di.modules.ActivityModule_BindRoomActivity;
import com.renbevia.smartplus.di.modules.ActivityModule_BindRoutineDetailActivity;
import com.renbevia.smartplus.di.modules.ActivityModule_BindRoutineTaskActivity;
import com.renbevia.smartplus.di.modules.ActivityModule_BindRoutineTaskDetailActivity;
import com.renbevia.smartplus.di.modules.ActivityModule_BindWelcomeActivity;
import com.renbevia.smartplus.di.modules.AppModule;
import com.renbevia.smartplus.di.modules.AppModule_GetFirebaseDispatcherFactory;
import com.renbevia.smartplus.di.modules.AppModule_ProvideContextFactory;
import com.renbevia.smartplus.di.modules.AppModule_ProvidesAnalyticsManagerFactory;
import com.renbevia.smartplus.di.modules.AppModule_ProvidesFireBaseAnalyticsInstanceFactory;
import com.renbevia.smartplus.di.modules.BluetoothModule;
import com.renbevia.smartplus.di.modules.BluetoothModule_ProvidesBleWrapperFactory;
import com.renbevia.smartplus.di.modules.FragmentModule_BindCreateAccountFragment;
import com.renbevia.smartplus.di.modules.FragmentModule_BindDeviceListFragment;
import com.renbevia.smartplus.di.modules.FragmentModule_BindForgetPasswordFragment;
import com.renbevia.smartplus.di.modules.FragmentModule_BindLoginFragment;
import com.renbevia.smartplus.di.modules.FragmentModule_BindMasterControlFragment;
import com.renbevia.smartplus.di.modules.FragmentModule_BindVerificationFragment;
import com.renbevia.smartplus.presentation.refactor_view.about.AboutActivity;
import com.renbevia.smartplus.presentation.refactor_view.adddevice.AddDeviceActivity;
import com.renbevia.smartplus.presentation.refactor_view.adddevice.AddDeviceActivity_MembersInjector;
import com.renbevia.smartplus.presentation.refactor_view.applehomekit.AppleHomeKitActivity;
import com.renbevia.smartplus.presentation.refactor_view.createaccount.CreateAccountFragment;
import com.renbevia.smartplus.presentation.refactor_view.createaccount.VerificationFragment;
import com.renbevia.smartplus.presentation.refactor_view.firmware.FirmwareUpdateActivity;
import com.renbevia.smartplus.presentation.refactor_view.forgetpassword.ForgetPasswordFragment;
import com.renbevia.smartplus.presentation.refactor_view.home.CreateRoomActivity;
import com.renbevia.smartplus.presentation.refactor_view.home.CreateRoomActivity_MembersInjector;
import com.renbevia.smartplus.presentation.refactor_view.home.HomeActivity;
import com.renbevia.smartplus.presentation.refactor_view.home.MeshRepairActivity;
import com.renbevia.smartplus.presentation.refactor_view.home.MeshRepairActivity_MembersInjector;
import com.renbevia.smartplus.presentation.refactor_view.node.NodeActivity;
import com.renbevia.smartplus.presentation.refactor_view.node.NodeActivity_MembersInjector;
import com.renbevia.smartplus.presentation.refactor_view.onboarding.MoreSpeakerActivity;
import com.renbevia.smartplus.presentation.refactor_view.onboarding.OnBoardingActivity;
import com.renbevia.smartplus.presentation.refactor_view.onboarding.googlehome.GoogleHomeActivity;
import com.renbevia.smartplus.presentation.refactor_view.preset.RoutinesActivity;
import com.renbevia.smartplus.presentation.refactor_view.profile.ProfileActivity;
import com.renbevia.smartplus.presentation.refactor_view.room.DeviceListFragment;
import com.renbevia.smartplus.presentation.refactor_view.room.MasterControlFragment;
import com.renbevia.smartplus.presentation.refactor_view.room.RoomActivity;
import com.renbevia.smartplus.presentation.refactor_view.room.RoomActivity_MembersInjector;
import com.renbevia.smartplus.presentation.refactor_view.routine.RoutineDetailActivity;
import com.renbevia.smartplus.presentation.refactor_view.routine.RoutineTaskActivity;
import com.renbevia.smartplus.presentation.refactor_view.routine.RoutineTaskDetailActivity;
import com.renbevia.smartplus.presentation.refactor_view.signin.LoginActivity;
import com.renbevia.smartplus.presentation.refactor_view.signin.LoginActivity_MembersInjector;
import com.renbevia.smartplus.presentation.refactor_view.signin.LoginFragment;
import com.renbevia.smartplus.presentation.refactor_view.welcome.WelcomeActivity;
import com.renbevia.smartplus.refactor_common.BaseActivity_MembersInjector;
import com.renbevia.smartplus.utils.AnalyticsManager;
import com.renbevia.smartplus.utils.PermissionManager;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.MapBuilder;
import dagger.internal.Preconditions;

import java.util.Collections;
import java.util.Map;

import javax.inject.Provider;

/**
 * The raw Provider casts in the injector map need the unchecked and rawtypes suppression. Without
 * it the build shows warnings, because the concrete factory providers are cast down to the
 * wildcard AndroidInjector.Factory value type.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class DaggerApplicationComponent implements ApplicationComponent {
  // Wraps the Application passed to the Builder and returns that same instance on every get. It is
  // the root that the Context provider reads from, so it is assigned first in initialize.
  private Provider<Application> applicationProvider;

  // Cached Context, built once by AppModule from the Application. The dispatcher, BLE wrapper and
  // Firebase Analytics providers all take it as their input, so the first get on any of them also
  // builds this value.
  private Provider<Context> provideContextProvider;

  // Cached FirebaseJobDispatcher. Only injectSmartPlusApplication reads it, so it is created when
  // the application itself is injected.
  private Provider<FirebaseJobDispatcher> getFirebaseDispatcherProvider;

  // One BleWrapper per component instance. It goes into every activity injected here except
  // LoginActivity, so those activities share a single wrapper object and any state it holds.
  private Provider<BleWrapper> providesBleWrapperProvider;

  // Cached FirebaseAnalytics instance. Its only consumer in this class is the analytics manager
  // provider; no screen gets it directly.
  private Provider<FirebaseAnalytics> providesFireBaseAnalyticsInstanceProvider;

  // Cached AnalyticsManager, set only into RoomActivity, NodeActivity, CreateRoomActivity,
  // AddDeviceActivity and MeshRepairActivity.
  private Provider<AnalyticsManager> providesAnalyticsManagerProvider;

  // The fields from here to the end of the list each yield a factory for one screen's
  // subcomponent. They are not wrapped in DoubleCheck, so each get builds a new factory object;
  // the factories hold no state, so this costs only an allocation.
  private Provider<ActivityModule_BindWelcomeActivity.WelcomeActivitySubcomponent.Factory>
      welcomeActivitySubcomponentFactoryProvider;

  private Provider<ActivityModule_BindHomeActivity.HomeActivitySubcomponent.Factory>
      homeActivitySubcomponentFactoryProvider;

  // Its subcomponent also injects the analytics manager, unlike the plain base-field screens such
  // as WelcomeActivity.
  private Provider<ActivityModule_BindRoomActivity.RoomActivitySubcomponent.Factory>
      roomActivitySubcomponentFactoryProvider;

  private Provider<ActivityModule_BindNodeActivity.NodeActivitySubcomponent.Factory>
      nodeActivitySubcomponentFactoryProvider;

  private Provider<ActivityModule_BindAboutActivity.AboutActivitySubcomponent.Factory>
      aboutActivitySubcomponentFactoryProvider;

  // The LoginActivity factory's subcomponent skips the base activity fields; see
  // LoginActivitySubcomponentImpl.
  private Provider<ActivityModule_BindLoginActivity.LoginActivitySubcomponent.Factory>
      loginActivitySubcomponentFactoryProvider;

  private Provider<ActivityModule_BindCreateRoomActivity.CreateRoomActivitySubcomponent.Factory>
      createRoomActivitySubcomponentFactoryProvider;

  private Provider<ActivityModule_BindAddDeviceActivity.AddDeviceActivitySubcomponent.Factory>
      addDeviceActivitySubcomponentFactoryProvider;

  private Provider<ActivityModule_BindFirmwareUpdateActivity.FirmwareUpdateActivitySubcomponent.Factory>
      firmwareUpdateActivitySubcomponentFactoryProvider;

  private Provider<ActivityModule_BindProfileActivity.ProfileActivitySubcomponent.Factory>
      profileActivitySubcomponentFactoryProvider;

  private Provider<ActivityModule_BindOnBoardingActivity.OnBoardingActivitySubcomponent.Factory>
      onBoardingActivitySubcomponentFactoryProvider;

  private Provider<ActivityModule_BindGoogleHomeActivity.GoogleHomeActivitySubcomponent.Factory>
      googleHomeActivitySubcomponentFactoryProvider;

  private Provider<ActivityModule_BindAppleHomeKitActivity.AppleHomeKitActivitySubcomponent.Factory>
      appleHomeKitActivitySubcomponentFactoryProvider;

  private Provider<ActivityModule_BindMeshRepairActivity.MeshRepairActivitySubcomponent.Factory>
      meshRepairActivitySubcomponentFactoryProvider;

  // The module type is named for a preset binding, but the factory and its map entry are for
  // RoutinesActivity. Renaming either side must keep the pairing in the map intact.
  private Provider<ActivityModule_BindPresetActivity.RoutinesActivitySubcomponent.Factory>
      routinesActivitySubcomponentFactoryProvider;

  private Provider<ActivityModule_BindRoutineDetailActivity.RoutineDetailActivitySubcomponent.Factory>
      routineDetailActivitySubcomponentFactoryProvider;

  private Provider<ActivityModule_BindRoutineTaskActivity.RoutineTaskActivitySubcomponent.Factory>
      routineTaskActivitySubcomponentFactoryProvider;

  private Provider<ActivityModule_BindRoutineTaskDetailActivity.RoutineTaskDetailActivitySubcomponent.Factory>
      routineTaskDetailActivitySubcomponentFactoryProvider;

  private Provider<ActivityModule_BindMoreSpeakerActivity.MoreSpeakerActivitySubcomponent.Factory>
      moreSpeakerActivitySubcomponentFactoryProvider;

  // From here on the six fragment factory providers begin. They share the same map as the
  // activities, so one dispatching injector serves both levels.
  private Provider<FragmentModule_BindLoginFragment.LoginFragmentSubcomponent.Factory>
      loginFragmentSubcomponentFactoryProvider;

  private Provider<FragmentModule_BindCreateAccountFragment.CreateAccountFragmentSubcomponent.Factory>
      createAccountFragmentSubcomponentFactoryProvider;

  private Provider<FragmentModule_BindVerificationFragment.VerificationFragmentSubcomponent.Factory>
      verificationFragmentSubcomponentFactoryProvider;

  private Provider<FragmentModule_BindForgetPasswordFragment.ForgetPasswordFragmentSubcomponent.Factory>
      forgetPasswordFragmentSubcomponentFactoryProvider;

  private Provider<FragmentModule_BindMasterControlFragment.MasterControlFragmentSubcomponent.Factory>
      masterControlFragmentSubcomponentFactoryProvider;

  private Provider<FragmentModule_BindDeviceListFragment.DeviceListFragmentSubcomponent.Factory>
      deviceListFragmentSubcomponentFactoryProvider;

  // Only Builder.build calls this constructor. All provider fields are assigned in initialize
  // before it returns, so no injection can observe an unset field.
  private DaggerApplicationComponent(
      AppModule appModuleParam,
      BluetoothModule bluetoothModuleParam,
      Application applicationParam) {
    initialize(appModuleParam, bluetoothModuleParam, applicationParam);
  }

  // Callers must call application(...) on the returned builder before build(), or build fails its
  // requirement check.
  public static ApplicationComponent.Builder builder() {
    return new DaggerApplicationComponent.Builder();
  }

  // Builds a new DispatchingAndroidInjector on every call, over a freshly built class map. The
  // second, string-keyed map is empty, so lookups resolve only by class. Because a new object is
  // made each time, the application and each activity hold separate injector instances, though all
  // of them point at the same factory providers.
  private DispatchingAndroidInjector<Object> getDispatchingAndroidInjectorOfObject() {
    return DispatchingAndroidInjector_Factory.newInstance(
        getMapOfClassOfAndProviderOfAndroidInjectorFactoryOf(), Collections.emptyMap());
  }

  // Maps each screen class to the provider of its subcomponent factory. For example, injecting a
  // RoomActivity finds roomActivitySubcomponentFactoryProvider, whose get returns a new
  // RoomActivitySubcomponentFactory, whose create returns a RoomActivitySubcomponentImpl that sets
  // the activity's fields. Dagger's dispatching injector looks up the instance's runtime class, so
  // a subclass of a listed screen has no entry of its own and the lookup fails.
  private Map<Class<?>, Provider<AndroidInjector.Factory<?>>>
      getMapOfClassOfAndProviderOfAndroidInjectorFactoryOf() {
    // The expected size of 25 equals the 19 activity entries plus the 6 fragment entries below. A
    // new screen needs a put here, a field, a provider in initialize, a factory class and an Impl
    // class; otherwise injecting it finds no factory.
    return MapBuilder.<Class<?>, Provider<AndroidInjector.Factory<?>>>newMapBuilder(25)
        .put(WelcomeActivity.class, ((Provider) welcomeActivitySubcomponentFactoryProvider))
        .put(HomeActivity.class, ((Provider) homeActivitySubcomponentFactoryProvider))
        .put(RoomActivity.class, ((Provider) roomActivitySubcomponentFactoryProvider))
        .put(NodeActivity.class, ((Provider) nodeActivitySubcomponentFactoryProvider))
        .put(AboutActivity.class, ((Provider) aboutActivitySubcomponentFactoryProvider))
        .put(LoginActivity.class, ((Provider) loginActivitySubcomponentFactoryProvider))
        .put(CreateRoomActivity.class, ((Provider) createRoomActivitySubcomponentFactoryProvider))
        .put(AddDeviceActivity.class, ((Provider) addDeviceActivitySubcomponentFactoryProvider))
        .put(
            FirmwareUpdateActivity.class,
            ((Provider) firmwareUpdateActivitySubcomponentFactoryProvider))
        .put(ProfileActivity.class, ((Provider) profileActivitySubcomponentFactoryProvider))
        .put(
            OnBoardingActivity.class,
            ((Provider) onBoardingActivitySubcomponentFactoryProvider))
        .put(
            GoogleHomeActivity.class,
            ((Provider) googleHomeActivitySubcomponentFactoryProvider))
        .put(
            AppleHomeKitActivity.class,
            ((Provider) appleHomeKitActivitySubcomponentFactoryProvider))
        .put(
            MeshRepairActivity.class,
            ((Provider) meshRepairActivitySubcomponentFactoryProvider))
        .put(
            RoutinesActivity.class,
            ((Provider) routinesActivitySubcomponentFactoryProvider))
        .put(
            RoutineDetailActivity.class,
            ((Provider) routineDetailActivitySubcomponentFactoryProvider))
        .put(
            RoutineTaskActivity.class,
            ((Provider) routineTaskActivitySubcomponentFactoryProvider))
        .put(
            RoutineTaskDetailActivity.class,
            ((Provider) routineTaskDetailActivitySubcomponentFactoryProvider))
        .put(
            MoreSpeakerActivity.class,
            ((Provider) moreSpeakerActivitySubcomponentFactoryProvider))
        .put(
            LoginFragment.class, ((Provider) loginFragmentSubcomponentFactoryProvider))
        .put(
            CreateAccountFragment.class,
            ((Provider) createAccountFragmentSubcomponentFactoryProvider))
        .put(
            VerificationFragment.class,
            ((Provider) verificationFragmentSubcomponentFactoryProvider))
        .put(
            ForgetPasswordFragment.class,
            ((Provider) forgetPasswordFragmentSubcomponentFactoryProvider))
        .put(
            MasterControlFragment.class,
            ((Provider) masterControlFragmentSubcomponentFactoryProvider))
        .put(
            DeviceListFragment.class,
            ((Provider) deviceListFragmentSubcomponentFactoryProvider))
        .build();
  }

  // Runs in two groups. The 25 factory providers come first; they are anonymous classes that read
  // no other field, so their order among themselves does not matter. The cached service providers
  // come next, and their order does matter: each factory captures the provider object held in its
  // input field at the moment it is created.
  @SuppressWarnings("unchecked")
  private void initialize(
      final AppModule appModuleParam,
      final BluetoothModule bluetoothModuleParam,
      final Application applicationParam) {
    // The anonymous Provider is an inner class of this component, so the factory it returns can
    // reach the component's cached providers through the enclosing instance.
    this.welcomeActivitySubcomponentFactoryProvider =
        new Provider<ActivityModule_BindWelcomeActivity.WelcomeActivitySubcomponent.Factory>() {
          @Override
          public ActivityModule_BindWelcomeActivity.WelcomeActivitySubcomponent.Factory get() {
            return new WelcomeActivitySubcomponentFactory();
          }
        };
    // Like the other screen providers, this one does no work until the dispatching injector asks
    // for HomeActivity's factory.
    this.homeActivitySubcomponentFactoryProvider =
        new Provider<ActivityModule_BindHomeActivity.HomeActivitySubcomponent.Factory>() {
          @Override
          public ActivityModule_BindHomeActivity.HomeActivitySubcomponent.Factory get() {
            return new HomeActivitySubcomponentFactory();
          }
        };
    this.roomActivitySubcomponentFactoryProvider =
        new Provider<ActivityModule_BindRoomActivity.RoomActivitySubcomponent.Factory>() {
          @Override
          public ActivityModule_BindRoomActivity.RoomActivitySubcomponent.Factory get() {
            return new RoomActivitySubcomponentFactory();
          }
        };
    this.nodeActivitySubcomponentFactoryProvider =
        new Provider<ActivityModule_BindNodeActivity.NodeActivitySubcomponent.Factory>() {
          @Override
          public ActivityModule_BindNodeActivity.NodeActivitySubcomponent.Factory get() {
            return new NodeActivitySubcomponentFactory();
          }
        };
    this.aboutActivitySubcomponentFactoryProvider =
        new Provider<ActivityModule_BindAboutActivity.AboutActivitySubcomponent.Factory>() {
          @Override
          public ActivityModule_BindAboutActivity.AboutActivitySubcomponent.Factory get() {
            return new AboutActivitySubcomponentFactory();
          }
        };
    // Same shape as the other activity providers; what differs for LoginActivity is only what its
    // subcomponent injects.
    this.loginActivitySubcomponentFactoryProvider =
        new Provider<ActivityModule_BindLoginActivity.LoginActivitySubcomponent.Factory>() {
          @Override
          public ActivityModule_BindLoginActivity.LoginActivitySubcomponent.Factory get() {
            return new LoginActivitySubcomponentFactory();
          }
        };
    this.createRoomActivitySubcomponentFactoryProvider =
        new Provider<ActivityModule_BindCreateRoomActivity.CreateRoomActivitySubcomponent.Factory>() {
          @Override
          public ActivityModule_BindCreateRoomActivity.CreateRoomActivitySubcomponent.Factory get() {
            return new CreateRoomActivitySubcomponentFactory();
          }
        };
    this.addDeviceActivitySubcomponentFactoryProvider =
        new Provider<ActivityModule_BindAddDeviceActivity.AddDeviceActivitySubcomponent.Factory>() {
          @Override
          public ActivityModule_BindAddDeviceActivity.AddDeviceActivitySubcomponent.Factory get() {
            return new AddDeviceActivitySubcomponentFactory();
          }
        };
    this.firmwareUpdateActivitySubcomponentFactoryProvider =
        new Provider<ActivityModule_BindFirmwareUpdateActivity.FirmwareUpdateActivitySubcomponent.Factory>() {
          @Override
          public ActivityModule_BindFirmwareUpdateActivity.FirmwareUpdateActivitySubcomponent.Factory get() {
            return new FirmwareUpdateActivitySubcomponentFactory();
          }
        };
    this.profileActivitySubcomponentFactoryProvider =
        new Provider<ActivityModule_BindProfileActivity.ProfileActivitySubcomponent.Factory>() {
          @Override
          public ActivityModule_BindProfileActivity.ProfileActivitySubcomponent.Factory get() {
            return new ProfileActivitySubcomponentFactory();
          }
        };
    this.onBoardingActivitySubcomponentFactoryProvider =
        new Provider<ActivityModule_BindOnBoardingActivity.OnBoardingActivitySubcomponent.Factory>() {
          @Override
          public ActivityModule_BindOnBoardingActivity.OnBoardingActivitySubcomponent.Factory get() {
            return new OnBoardingActivitySubcomponentFactory();
          }
        };
    this.googleHomeActivitySubcomponentFactoryProvider =
        new Provider<ActivityModule_BindGoogleHomeActivity.GoogleHomeActivitySubcomponent.Factory>() {
          @Override
          public ActivityModule_BindGoogleHomeActivity.GoogleHomeActivitySubcomponent.Factory get() {
            return new GoogleHomeActivitySubcomponentFactory();
          }
        };
    this.appleHomeKitActivitySubcomponentFactoryProvider =
        new Provider<ActivityModule_BindAppleHomeKitActivity.AppleHomeKitActivitySubcomponent.Factory>() {
          @Override
          public ActivityModule_BindAppleHomeKitActivity.AppleHomeKitActivitySubcomponent.Factory get() {
            return new AppleHomeKitActivitySubcomponentFactory();
          }
        };
    this.meshRepairActivitySubcomponentFactoryProvider =
        new Provider<ActivityModule_BindMeshRepairActivity.MeshRepairActivitySubcomponent.Factory>() {
          @Override
          public ActivityModule_BindMeshRepairActivity.MeshRepairActivitySubcomponent.Factory get() {
            return new MeshRepairActivitySubcomponentFactory();
          }
        };
    // Provides the factory registered under RoutinesActivity.class in the map.
    this.routinesActivitySubcomponentFactoryProvider =
        new Provider<ActivityModule_BindPresetActivity.RoutinesActivitySubcomponent.Factory>() {
          @Override
          public ActivityModule_BindPresetActivity.RoutinesActivitySubcomponent.Factory get() {
            return new RoutinesActivitySubcomponentFactory();
          }
        };
    this.routineDetailActivitySubcomponentFactoryProvider =
        new Provider<ActivityModule_BindRoutineDetailActivity.RoutineDetailActivitySubcomponent.Factory>() {
          @Override
          public ActivityModule_BindRoutineDetailActivity.RoutineDetailActivitySubcomponent.Factory get() {
            return new RoutineDetailActivitySubcomponentFactory();
          }
        };
    this.routineTaskActivitySubcomponentFactoryProvider =
        new Provider<ActivityModule_BindRoutineTaskActivity.RoutineTaskActivitySubcomponent.Factory>() {
          @Override
          public ActivityModule_BindRoutineTaskActivity.RoutineTaskActivitySubcomponent.Factory get() {
            return new RoutineTaskActivitySubcomponentFactory();
          }
        };
    this.routineTaskDetailActivitySubcomponentFactoryProvider =
        new Provider<ActivityModule_BindRoutineTaskDetailActivity.RoutineTaskDetailActivitySubcomponent.Factory>() {
          @Override
          public ActivityModule_BindRoutineTaskDetailActivity.RoutineTaskDetailActivitySubcomponent.Factory get() {
            return new RoutineTaskDetailActivitySubcomponentFactory();
          }
        };
    // The last activity provider. MoreSpeakerActivity gets the base fields and nothing else.
    this.moreSpeakerActivitySubcomponentFactoryProvider =
        new Provider<ActivityModule_BindMoreSpeakerActivity.MoreSpeakerActivitySubcomponent.Factory>() {
          @Override
          public ActivityModule_BindMoreSpeakerActivity.MoreSpeakerActivitySubcomponent.Factory get() {
            return new MoreSpeakerActivitySubcomponentFactory();
          }
        };
    // The fragment providers start here. Their factories build subcomponents whose inject methods
    // set no fields.
    this.loginFragmentSubcomponentFactoryProvider =
        new Provider<FragmentModule_BindLoginFragment.LoginFragmentSubcomponent.Factory>() {
          @Override
          public FragmentModule_BindLoginFragment.LoginFragmentSubcomponent.Factory get() {
            return new LoginFragmentSubcomponentFactory();
          }
        };
    this.createAccountFragmentSubcomponentFactoryProvider =
        new Provider<FragmentModule_BindCreateAccountFragment.CreateAccountFragmentSubcomponent.Factory>() {
          @Override
          public FragmentModule_BindCreateAccountFragment.CreateAccountFragmentSubcomponent.Factory get() {
            return new CreateAccountFragmentSubcomponentFactory();
          }
        };
    this.verificationFragmentSubcomponentFactoryProvider =
        new Provider<FragmentModule_BindVerificationFragment.VerificationFragmentSubcomponent.Factory>() {
          @Override
          public FragmentModule_BindVerificationFragment.VerificationFragmentSubcomponent.Factory get() {
            return new VerificationFragmentSubcomponentFactory();
          }
        };
    this.forgetPasswordFragmentSubcomponentFactoryProvider =
        new Provider<FragmentModule_BindForgetPasswordFragment.ForgetPasswordFragmentSubcomponent.Factory>() {
          @Override
          public FragmentModule_BindForgetPasswordFragment.ForgetPasswordFragmentSubcomponent.Factory get() {
            return new ForgetPasswordFragmentSubcomponentFactory();
          }
        };
    this.masterControlFragmentSubcomponentFactoryProvider =
        new Provider<FragmentModule_BindMasterControlFragment.MasterControlFragmentSubcomponent.Factory>() {
          @Override
          public FragmentModule_BindMasterControlFragment.MasterControlFragmentSubcomponent.Factory get() {
            return new MasterControlFragmentSubcomponentFactory();
          }
        };
    // The last of the 25 factory providers; the shared service providers follow.
    this.deviceListFragmentSubcomponentFactoryProvider =
        new Provider<FragmentModule_BindDeviceListFragment.DeviceListFragmentSubcomponent.Factory>() {
          @Override
          public FragmentModule_BindDeviceListFragment.DeviceListFragmentSubcomponent.Factory get() {
            return new DeviceListFragmentSubcomponentFactory();
          }
        };
    // Wraps the non-null Application, since the Builder already rejected null. It must be assigned
    // before provideContextProvider, which captures this field's current value.
    this.applicationProvider = InstanceFactory.create(applicationParam);
    // DoubleCheck makes the first get call AppModule's context method through the factory and
    // return that same object afterwards, so every consumer gets one Context. If this statement
    // ran before applicationProvider was set, the factory would hold null and fail on its first
    // get.
    this.provideContextProvider =
        DoubleCheck.provider(
            AppModule_ProvideContextFactory.create(
                appModuleParam, applicationProvider));
    // Captures provideContextProvider, so it has to come after it. On its first get the Context is
    // built too, if not already made.
    this.getFirebaseDispatcherProvider =
        DoubleCheck.provider(
            AppModule_GetFirebaseDispatcherFactory.create(
                appModuleParam, provideContextProvider));
    // Built from BluetoothModule on the first get. The application injection never reads it, so
    // creation happens when the first activity other than LoginActivity is injected.
    this.providesBleWrapperProvider =
        DoubleCheck.provider(
            BluetoothModule_ProvidesBleWrapperFactory.create(
                bluetoothModuleParam, provideContextProvider));
    // The analytics manager provider below captures this field, so this line must come first.
    this.providesFireBaseAnalyticsInstanceProvider =
        DoubleCheck.provider(
            AppModule_ProvidesFireBaseAnalyticsInstanceFactory.create(
                appModuleParam, provideContextProvider));
    // This is a two-step chain. The first get of AnalyticsManager calls
    // providesFireBaseAnalyticsInstanceProvider.get(), which in turn gets the Context. Each value
    // is cached, so a later RoomActivity and NodeActivity get the same manager.
    this.providesAnalyticsManagerProvider =
        DoubleCheck.provider(
            AppModule_ProvidesAnalyticsManagerFactory.create(
                appModuleParam, providesFireBaseAnalyticsInstanceProvider));
  }

  // Sets two members on the application: a new dispatching injector, later used to inject
  // activities, and the cached job dispatcher. On the first call the dispatcher get goes AppModule
  // dispatcher factory → provideContextProvider.get() → Context from the Application, and both
  // results are cached.
  private SmartPlusApplication injectSmartPlusApplication(SmartPlusApplication instance) {
    SmartPlusApplication_MembersInjector.injectDispatchingAndroidInjector(
        instance, getDispatchingAndroidInjectorOfObject());
    SmartPlusApplication_MembersInjector.injectFirebaseJobDispatcher(
        instance, getFirebaseDispatcherProvider.get());
    return instance;
  }

  // The public entry the application uses to inject itself. Calling it again replaces the
  // dispatching injector with a new one but hands back the same cached job dispatcher.
  @Override
  public void inject(SmartPlusApplication app) {
    injectSmartPlusApplication(app);
  }

  // Collects the Application before building. The two modules are created inside build, so callers
  // cannot supply their own.
  private static final class Builder implements ApplicationComponent.Builder {
    /**
     * Stays null until application(...) is called; build checks for that.
     */
    private Application application;

    @Override
    public Builder application(Application applicationParam) {
      // checkNotNull throws a NullPointerException on null, so a null Application never reaches
      // the field through this method.
      this.application = Preconditions.checkNotNull(applicationParam);
      return this;
    }

    @Override
    public ApplicationComponent build() {
      // Throws an IllegalStateException if application(...) was never called, rather than building
      // a component whose providers would fail later.
      Preconditions.checkBuilderRequirement(application, Application.class);
      // Each build makes new modules and a new component, so two builds give two independent sets
      // of cached services, for example two different BleWrapper objects.
      return new DaggerApplicationComponent(
          new AppModule(), new BluetoothModule(), application);
    }
  }

  // The factory passed back by the WelcomeActivity provider. create rejects a null activity, then
  // returns a new subcomponent for that single injection. It is a non-static inner class, so the
  // subcomponent it builds reaches the outer component's providers.
  private final class WelcomeActivitySubcomponentFactory
      implements ActivityModule_BindWelcomeActivity.WelcomeActivitySubcomponent.Factory {
    @Override
    public ActivityModule_BindWelcomeActivity.WelcomeActivitySubcomponent create(
        WelcomeActivity instance) {
      Preconditions.checkNotNull(instance);
      return new WelcomeActivitySubcomponentImpl(instance);
    }
  }

  // A new HomeActivitySubcomponentImpl comes from each create call; nothing about a previous
  // HomeActivity is kept.
  private final class HomeActivitySubcomponentFactory
      implements ActivityModule_BindHomeActivity.HomeActivitySubcomponent.Factory {
    @Override
    public ActivityModule_BindHomeActivity.HomeActivitySubcomponent create(
        HomeActivity instance) {
      Preconditions.checkNotNull(instance);
      return new HomeActivitySubcomponentImpl(instance);
    }
  }

  // The subcomponent this returns also sets the analytics manager, which forces that provider
  // chain on its first use.
  private final class RoomActivitySubcomponentFactory
      implements ActivityModule_BindRoomActivity.RoomActivitySubcomponent.Factory {
    @Override
    public ActivityModule_BindRoomActivity.RoomActivitySubcomponent create(
        RoomActivity instance) {
      Preconditions.checkNotNull(instance);
      return new RoomActivitySubcomponentImpl(instance);
    }
  }

  // Same null check and one-shot subcomponent as the other factories, for NodeActivity.
  private final class NodeActivitySubcomponentFactory
      implements ActivityModule_BindNodeActivity.NodeActivitySubcomponent.Factory {
    @Override
    public ActivityModule_BindNodeActivity.NodeActivitySubcomponent create(
        NodeActivity instance) {
      Preconditions.checkNotNull(instance);
      return new NodeActivitySubcomponentImpl(instance);
    }
  }

  private final class AboutActivitySubcomponentFactory
      implements ActivityModule_BindAboutActivity.AboutActivitySubcomponent.Factory {
    @Override
    public ActivityModule_BindAboutActivity.AboutActivitySubcomponent create(
        AboutActivity instance) {
      Preconditions.checkNotNull(instance);
      return new AboutActivitySubcomponentImpl(instance);
    }
  }

  // The subcomponent built here sets only the fragment injector on LoginActivity.
  private final class LoginActivitySubcomponentFactory
      implements ActivityModule_BindLoginActivity.LoginActivitySubcomponent.Factory {
    @Override
    public ActivityModule_BindLoginActivity.LoginActivitySubcomponent create(LoginActivity instance) {
      Preconditions.checkNotNull(instance);
      return new LoginActivitySubcomponentImpl(instance);
    }
  }

  // CreateRoomActivity's subcomponent sets the base fields plus the analytics manager.
  private final class CreateRoomActivitySubcomponentFactory
      implements ActivityModule_BindCreateRoomActivity.CreateRoomActivitySubcomponent.Factory {
    @Override
    public ActivityModule_BindCreateRoomActivity.CreateRoomActivitySubcomponent create(
        CreateRoomActivity instance) {
      Preconditions.checkNotNull(instance);
      return new CreateRoomActivitySubcomponentImpl(instance);
    }
  }

  // AddDeviceActivity's subcomponent sets the base fields plus the analytics manager.
  private final class AddDeviceActivitySubcomponentFactory
      implements ActivityModule_BindAddDeviceActivity.AddDeviceActivitySubcomponent.Factory {
    @Override
    public ActivityModule_BindAddDeviceActivity.AddDeviceActivitySubcomponent create(
        AddDeviceActivity instance) {
      Preconditions.checkNotNull(instance);
      return new AddDeviceActivitySubcomponentImpl(instance);
    }
  }

  // The FirmwareUpdateActivity subcomponent gets the shared BleWrapper but no analytics manager.
  private final class FirmwareUpdateActivitySubcomponentFactory
      implements ActivityModule_BindFirmwareUpdateActivity.FirmwareUpdateActivitySubcomponent.Factory {
    @Override
    public ActivityModule_BindFirmwareUpdateActivity.FirmwareUpdateActivitySubcomponent create(
        FirmwareUpdateActivity instance) {
      Preconditions.checkNotNull(instance);
      return new FirmwareUpdateActivitySubcomponentImpl(instance);
    }
  }

  private final class ProfileActivitySubcomponentFactory
      implements ActivityModule_BindProfileActivity.ProfileActivitySubcomponent.Factory {
    @Override
    public ActivityModule_BindProfileActivity.ProfileActivitySubcomponent create(
        ProfileActivity instance) {
      Preconditions.checkNotNull(instance);
      return new ProfileActivitySubcomponentImpl(instance);
    }
  }

  // OnBoardingActivity's subcomponent sets base fields only.
  private final class OnBoardingActivitySubcomponentFactory
      implements ActivityModule_BindOnBoardingActivity.OnBoardingActivitySubcomponent.Factory {
    @Override
    public ActivityModule_BindOnBoardingActivity.OnBoardingActivitySubcomponent create(
        OnBoardingActivity instance) {
      Preconditions.checkNotNull(instance);
      return new OnBoardingActivitySubcomponentImpl(instance);
    }
  }

  private final class GoogleHomeActivitySubcomponentFactory
      implements ActivityModule_BindGoogleHomeActivity.GoogleHomeActivitySubcomponent.Factory {
    @Override
    public ActivityModule_BindGoogleHomeActivity.GoogleHomeActivitySubcomponent create(
        GoogleHomeActivity instance) {
      Preconditions.checkNotNull(instance);
      return new GoogleHomeActivitySubcomponentImpl(instance);
    }
  }

  private final class AppleHomeKitActivitySubcomponentFactory
      implements ActivityModule_BindAppleHomeKitActivity.AppleHomeKitActivitySubcomponent.Factory {
    @Override
    public ActivityModule_BindAppleHomeKitActivity.AppleHomeKitActivitySubcomponent create(
        AppleHomeKitActivity instance) {
      Preconditions.checkNotNull(instance);
      return new AppleHomeKitActivitySubcomponentImpl(instance);
    }
  }

  // MeshRepairActivity's subcomponent sets the base fields plus the analytics manager.
  private final class MeshRepairActivitySubcomponentFactory
      implements ActivityModule_BindMeshRepairActivity.MeshRepairActivitySubcomponent.Factory {
    @Override
    public ActivityModule_BindMeshRepairActivity.MeshRepairActivitySubcomponent create(
        MeshRepairActivity instance) {
      Preconditions.checkNotNull(instance);
      return new MeshRepairActivitySubcomponentImpl(instance);
    }
  }

  // Creates the subcomponent for RoutinesActivity, reached through the map entry paired with
  // routinesActivitySubcomponentFactoryProvider.
  private final class RoutinesActivitySubcomponentFactory
      implements ActivityModule_BindPresetActivity.RoutinesActivitySubcomponent.Factory {
    @Override
    public ActivityModule_BindPresetActivity.RoutinesActivitySubcomponent create(RoutinesActivity instance) {
      Preconditions.checkNotNull(instance);
      return new RoutinesActivitySubcomponentImpl(instance);
    }
  }

  private final class RoutineDetailActivitySubcomponentFactory
      implements ActivityModule_BindRoutineDetailActivity.RoutineDetailActivitySubcomponent.Factory {
    @Override
    public ActivityModule_BindRoutineDetailActivity.RoutineDetailActivitySubcomponent create(
        RoutineDetailActivity instance) {
      Preconditions.checkNotNull(instance);
      return new RoutineDetailActivitySubcomponentImpl(instance);
    }
  }

  private final class RoutineTaskActivitySubcomponentFactory
      implements ActivityModule_BindRoutineTaskActivity.RoutineTaskActivitySubcomponent.Factory {
    @Override
    public ActivityModule_BindRoutineTaskActivity.RoutineTaskActivitySubcomponent create(
        RoutineTaskActivity instance) {
      Preconditions.checkNotNull(instance);
      return new RoutineTaskActivitySubcomponentImpl(instance);
    }
  }

  private final class RoutineTaskDetailActivitySubcomponentFactory
      implements ActivityModule_BindRoutineTaskDetailActivity.RoutineTaskDetailActivitySubcomponent.Factory {
    @Override
    public ActivityModule_BindRoutineTaskDetailActivity.RoutineTaskDetailActivitySubcomponent create(
        RoutineTaskDetailActivity instance) {
      Preconditions.checkNotNull(instance);
      return new RoutineTaskDetailActivitySubcomponentImpl(instance);
    }
  }

  // The last activity factory. MoreSpeakerActivity gets base fields only.
  private final class MoreSpeakerActivitySubcomponentFactory
      implements ActivityModule_BindMoreSpeakerActivity.MoreSpeakerActivitySubcomponent.Factory {
    @Override
    public ActivityModule_BindMoreSpeakerActivity.MoreSpeakerActivitySubcomponent create(
        MoreSpeakerActivity instance) {
      Preconditions.checkNotNull(instance);
      return new MoreSpeakerActivitySubcomponentImpl(instance);
    }
  }

  // Fragment factories keep the same null check, so injecting a null LoginFragment fails here
  // before any subcomponent exists.
  private final class LoginFragmentSubcomponentFactory
      implements FragmentModule_BindLoginFragment.LoginFragmentSubcomponent.Factory {
    @Override
    public FragmentModule_BindLoginFragment.LoginFragmentSubcomponent create(LoginFragment instance) {
      Preconditions.checkNotNull(instance);
      return new LoginFragmentSubcomponentImpl(instance);
    }
  }

  private final class CreateAccountFragmentSubcomponentFactory
      implements FragmentModule_BindCreateAccountFragment.CreateAccountFragmentSubcomponent.Factory {
    @Override
    public FragmentModule_BindCreateAccountFragment.CreateAccountFragmentSubcomponent create(
        CreateAccountFragment instance) {
      Preconditions.checkNotNull(instance);
      return new CreateAccountFragmentSubcomponentImpl(instance);
    }
  }

  private final class VerificationFragmentSubcomponentFactory
      implements FragmentModule_BindVerificationFragment.VerificationFragmentSubcomponent.Factory {
    @Override
    public FragmentModule_BindVerificationFragment.VerificationFragmentSubcomponent create(
        VerificationFragment instance) {
      Preconditions.checkNotNull(instance);
      return new VerificationFragmentSubcomponentImpl(instance);
    }
  }

  private final class ForgetPasswordFragmentSubcomponentFactory
      implements FragmentModule_BindForgetPasswordFragment.ForgetPasswordFragmentSubcomponent.Factory {
    @Override
    public FragmentModule_BindForgetPasswordFragment.ForgetPasswordFragmentSubcomponent create(
        ForgetPasswordFragment instance) {
      Preconditions.checkNotNull(instance);
      return new ForgetPasswordFragmentSubcomponentImpl(instance);
    }
  }

  private final class MasterControlFragmentSubcomponentFactory
      implements FragmentModule_BindMasterControlFragment.MasterControlFragmentSubcomponent.Factory {
    @Override
    public FragmentModule_BindMasterControlFragment.MasterControlFragmentSubcomponent create(
        MasterControlFragment instance) {
      Preconditions.checkNotNull(instance);
      return new MasterControlFragmentSubcomponentImpl(instance);
    }
  }

  // The last factory class. The fragment factories differ from one another only in their key type.
  private final class DeviceListFragmentSubcomponentFactory
      implements FragmentModule_BindDeviceListFragment.DeviceListFragmentSubcomponent.Factory {
    @Override
    public FragmentModule_BindDeviceListFragment.DeviceListFragmentSubcomponent create(
        DeviceListFragment instance) {
      Preconditions.checkNotNull(instance);
      return new DeviceListFragmentSubcomponentImpl(instance);
    }
  }

  // The constructor drops the activity, and the Impl keeps no fields. All the work happens in
  // inject, against the instance passed there.
  private final class WelcomeActivitySubcomponentImpl
      implements ActivityModule_BindWelcomeActivity.WelcomeActivitySubcomponent {
    private WelcomeActivitySubcomponentImpl(WelcomeActivity instance) {}

    /**
     * Sets three base-class members in turn: the shared BleWrapper, a new dispatching injector for
     * the activity's fragments, and a new PermissionManager. It returns the same instance it
     * received.
     */
    private WelcomeActivity injectWelcomeActivity(WelcomeActivity instance) {
      BaseActivity_MembersInjector.injectMBleWrapper(
          instance, providesBleWrapperProvider.get());
      BaseActivity_MembersInjector.injectFragmentDispatchingAndroidInjector(
          instance, getDispatchingAndroidInjectorOfObject());
      // The PermissionManager is built with new and not cached, so two WelcomeActivity instances
      // get two separate managers.
      BaseActivity_MembersInjector.injectMPermissionManager(
          instance, new PermissionManager());
      return instance;
    }

    /**
     * Called by the dispatching injector after it finds this subcomponent's factory by class.
     */
    @Override
    public void inject(WelcomeActivity activity) {
      injectWelcomeActivity(activity);
    }
  }

  private final class HomeActivitySubcomponentImpl
      implements ActivityModule_BindHomeActivity.HomeActivitySubcomponent {
    private HomeActivitySubcomponentImpl(HomeActivity instance) {}

    /**
     * Sets the same three base members as WelcomeActivity; HomeActivity gets no screen-specific
     * field here.
     */
    private HomeActivity injectHomeActivity(HomeActivity instance) {
      BaseActivity_MembersInjector.injectMBleWrapper(
          instance, providesBleWrapperProvider.get());
      // Through this injector the activity's fragments are looked up in the same 25-entry map, so
      // a fragment listed there can be injected from HomeActivity.
      BaseActivity_MembersInjector.injectFragmentDispatchingAndroidInjector(
          instance, getDispatchingAndroidInjectorOfObject());
      BaseActivity_MembersInjector.injectMPermissionManager(
          instance, new PermissionManager());
      return instance;
    }

    @Override
    public void inject(HomeActivity activity) {
      injectHomeActivity(activity);
    }
  }

  private final class RoomActivitySubcomponentImpl
      implements ActivityModule_BindRoomActivity.RoomActivitySubcomponent {
    private RoomActivitySubcomponentImpl(RoomActivity instance) {}

    /**
     * The base members come first, then RoomActivity's own analytics manager through its own
     * members injector.
     */
    private RoomActivity injectRoomActivity(RoomActivity instance) {
      BaseActivity_MembersInjector.injectMBleWrapper(
          instance, providesBleWrapperProvider.get());
      BaseActivity_MembersInjector.injectFragmentDispatchingAndroidInjector(
          instance, getDispatchingAndroidInjectorOfObject());
      BaseActivity_MembersInjector.injectMPermissionManager(
          instance, new PermissionManager());
      // The first RoomActivity injection builds FirebaseAnalytics and the AnalyticsManager (and
      // the Context, if still unbuilt); later ones reuse them.
      RoomActivity_MembersInjector.injectMAnalyticsManager(
          instance, providesAnalyticsManagerProvider.get());
      return instance;
    }

    @Override
    public void inject(RoomActivity activity) {
      injectRoomActivity(activity);
    }
  }

  private final class NodeActivitySubcomponentImpl
      implements ActivityModule_BindNodeActivity.NodeActivitySubcomponent {
    private NodeActivitySubcomponentImpl(NodeActivity instance) {}

    /**
     * Same layout as RoomActivity: three base members, then NodeActivity's analytics manager.
     */
    private NodeActivity injectNodeActivity(NodeActivity instance) {
      BaseActivity_MembersInjector.injectMBleWrapper(
          instance, providesBleWrapperProvider.get());
      BaseActivity_MembersInjector.injectFragmentDispatchingAndroidInjector(
          instance, getDispatchingAndroidInjectorOfObject());
      BaseActivity_MembersInjector.injectMPermissionManager(
          instance, new PermissionManager());
      // Gets the same AnalyticsManager object as RoomActivity, because the provider is wrapped in
      // DoubleCheck.
      NodeActivity_MembersInjector.injectMAnalyticsManager(
          instance, providesAnalyticsManagerProvider.get());
      return instance;
    }

    @Override
    public void inject(NodeActivity activity) {
      injectNodeActivity(activity);
    }
  }

  private final class AboutActivitySubcomponentImpl
      implements ActivityModule_BindAboutActivity.AboutActivitySubcomponent {
    private AboutActivitySubcomponentImpl(AboutActivity instance) {}

    /**
     * AboutActivity gets only the three base members.
     */
    private AboutActivity injectAboutActivity(AboutActivity instance) {
      BaseActivity_MembersInjector.injectMBleWrapper(
          instance, providesBleWrapperProvider.get());
      BaseActivity_MembersInjector.injectFragmentDispatchingAndroidInjector(
          instance, getDispatchingAndroidInjectorOfObject());
      BaseActivity_MembersInjector.injectMPermissionManager(
          instance, new PermissionManager());
      return instance;
    }

    @Override
    public void inject(AboutActivity activity) {
      injectAboutActivity(activity);
    }
  }

  private final class LoginActivitySubcomponentImpl
      implements ActivityModule_BindLoginActivity.LoginActivitySubcomponent {
    private LoginActivitySubcomponentImpl(LoginActivity instance) {}

    /**
     * Unlike the other activities, LoginActivity gets only its fragment injector, set through its
     * own members injector. It receives no BleWrapper and no PermissionManager, so getting one
     * would first need a change here.
     */
    private LoginActivity injectLoginActivity(LoginActivity instance) {
      // Lets LoginFragment, CreateAccountFragment, VerificationFragment and ForgetPasswordFragment
      // be dispatched when they ask for injection; all of them are present in the map.
      LoginActivity_MembersInjector.injectFragmentDispatchingAndroidInjector(
          instance, getDispatchingAndroidInjectorOfObject());
      return instance;
    }

    @Override
    public void inject(LoginActivity activity) {
      injectLoginActivity(activity);
    }
  }

  private final class CreateRoomActivitySubcomponentImpl
      implements ActivityModule_BindCreateRoomActivity.CreateRoomActivitySubcomponent {
    private CreateRoomActivitySubcomponentImpl(CreateRoomActivity instance) {}

    /**
     * Three base members, then CreateRoomActivity's analytics manager.
     */
    private CreateRoomActivity injectCreateRoomActivity(CreateRoomActivity instance) {
      BaseActivity_MembersInjector.injectMBleWrapper(
          instance, providesBleWrapperProvider.get());
      BaseActivity_MembersInjector.injectFragmentDispatchingAndroidInjector(
          instance, getDispatchingAndroidInjectorOfObject());
      BaseActivity_MembersInjector.injectMPermissionManager(
          instance, new PermissionManager());
      CreateRoomActivity_MembersInjector.injectMAnalyticsManager(
          instance, providesAnalyticsManagerProvider.get());
      return instance;
    }

    @Override
    public void inject(CreateRoomActivity activity) {
      injectCreateRoomActivity(activity);
    }
  }

  private final class AddDeviceActivitySubcomponentImpl
      implements ActivityModule_BindAddDeviceActivity.AddDeviceActivitySubcomponent {
    private AddDeviceActivitySubcomponentImpl(AddDeviceActivity instance) {}

    /**
     * Three base members, then AddDeviceActivity's analytics manager.
     */
    private AddDeviceActivity injectAddDeviceActivity(AddDeviceActivity instance) {
      // The BleWrapper is shared, so connection state seen by other activities is the same object
      // this activity holds.
      BaseActivity_MembersInjector.injectMBleWrapper(
          instance, providesBleWrapperProvider.get());
      BaseActivity_MembersInjector.injectFragmentDispatchingAndroidInjector(
          instance, getDispatchingAndroidInjectorOfObject());
      BaseActivity_MembersInjector.injectMPermissionManager(
          instance, new PermissionManager());
      AddDeviceActivity_MembersInjector.injectMAnalyticsManager(
          instance, providesAnalyticsManagerProvider.get());
      return instance;
    }

    @Override
    public void inject(AddDeviceActivity activity) {
      injectAddDeviceActivity(activity);
    }
  }

  private final class FirmwareUpdateActivitySubcomponentImpl
      implements ActivityModule_BindFirmwareUpdateActivity.FirmwareUpdateActivitySubcomponent {
    private FirmwareUpdateActivitySubcomponentImpl(FirmwareUpdateActivity instance) {}

    /**
     * Only the three base members are set; FirmwareUpdateActivity has no members injector of its
     * own in this wiring.
     */
    private FirmwareUpdateActivity injectFirmwareUpdateActivity(
        FirmwareUpdateActivity instance) {
      BaseActivity_MembersInjector.injectMBleWrapper(
          instance, providesBleWrapperProvider.get());
      BaseActivity_MembersInjector.injectFragmentDispatchingAndroidInjector(
          instance, getDispatchingAndroidInjectorOfObject());
      BaseActivity_MembersInjector.injectMPermissionManager(
          instance, new PermissionManager());
      return instance;
    }

    @Override
    public void inject(FirmwareUpdateActivity activity) {
      injectFirmwareUpdateActivity(activity);
    }
  }

  private final class ProfileActivitySubcomponentImpl
      implements ActivityModule_BindProfileActivity.ProfileActivitySubcomponent {
    private ProfileActivitySubcomponentImpl(ProfileActivity instance) {}

    /**
     * ProfileActivity gets the three base members and nothing else.
     */
    private ProfileActivity injectProfileActivity(ProfileActivity instance) {
      BaseActivity_MembersInjector.injectMBleWrapper(
          instance, providesBleWrapperProvider.get());
      BaseActivity_MembersInjector.injectFragmentDispatchingAndroidInjector(
          instance, getDispatchingAndroidInjectorOfObject());
      BaseActivity_MembersInjector.injectMPermissionManager(
          instance, new PermissionManager());
      return instance;
    }

    @Override
    public void inject(ProfileActivity activity) {
      injectProfileActivity(activity);
    }
  }

  private final class OnBoardingActivitySubcomponentImpl
      implements ActivityModule_BindOnBoardingActivity.OnBoardingActivitySubcomponent {
    private OnBoardingActivitySubcomponentImpl(OnBoardingActivity instance) {}

    /**
     * OnBoardingActivity gets the three base members and nothing else.
     */
    private OnBoardingActivity injectOnBoardingActivity(OnBoardingActivity instance) {
      BaseActivity_MembersInjector.injectMBleWrapper(
          instance, providesBleWrapperProvider.get());
      BaseActivity_MembersInjector.injectFragmentDispatchingAndroidInjector(
          instance, getDispatchingAndroidInjectorOfObject());
      BaseActivity_MembersInjector.injectMPermissionManager(
          instance, new PermissionManager());
      return instance;
    }

    @Override
    public void inject(OnBoardingActivity activity) {
      injectOnBoardingActivity(activity);
    }
  }

  private final class GoogleHomeActivitySubcomponentImpl
      implements ActivityModule_BindGoogleHomeActivity.GoogleHomeActivitySubcomponent {
    private GoogleHomeActivitySubcomponentImpl(GoogleHomeActivity instance) {}

    /**
     * GoogleHomeActivity gets the three base members and nothing else.
     */
    private GoogleHomeActivity injectGoogleHomeActivity(GoogleHomeActivity instance) {
      BaseActivity_MembersInjector.injectMBleWrapper(
          instance, providesBleWrapperProvider.get());
      BaseActivity_MembersInjector.injectFragmentDispatchingAndroidInjector(
          instance, getDispatchingAndroidInjectorOfObject());
      BaseActivity_MembersInjector.injectMPermissionManager(
          instance, new PermissionManager());
      return instance;
    }

    @Override
    public void inject(GoogleHomeActivity activity) {
      injectGoogleHomeActivity(activity);
    }
  }

  private final class AppleHomeKitActivitySubcomponentImpl
      implements ActivityModule_BindAppleHomeKitActivity.AppleHomeKitActivitySubcomponent {
    private AppleHomeKitActivitySubcomponentImpl(AppleHomeKitActivity instance) {}

    /**
     * AppleHomeKitActivity gets the three base members and nothing else.
     */
    private AppleHomeKitActivity injectAppleHomeKitActivity(AppleHomeKitActivity instance) {
      BaseActivity_MembersInjector.injectMBleWrapper(
          instance, providesBleWrapperProvider.get());
      BaseActivity_MembersInjector.injectFragmentDispatchingAndroidInjector(
          instance, getDispatchingAndroidInjectorOfObject());
      BaseActivity_MembersInjector.injectMPermissionManager(
          instance, new PermissionManager());
      return instance;
    }

    @Override
    public void inject(AppleHomeKitActivity activity) {
      injectAppleHomeKitActivity(activity);
    }
  }

  private final class MeshRepairActivitySubcomponentImpl
      implements ActivityModule_BindMeshRepairActivity.MeshRepairActivitySubcomponent {
    private MeshRepairActivitySubcomponentImpl(MeshRepairActivity instance) {}

    /**
     * Three base members, then MeshRepairActivity's own analytics manager, the fifth and last
     * screen that receives one.
     */
    private MeshRepairActivity injectMeshRepairActivity(MeshRepairActivity instance) {
      BaseActivity_MembersInjector.injectMBleWrapper(
          instance, providesBleWrapperProvider.get());
      BaseActivity_MembersInjector.injectFragmentDispatchingAndroidInjector(
          instance, getDispatchingAndroidInjectorOfObject());
      BaseActivity_MembersInjector.injectMPermissionManager(
          instance, new PermissionManager());
      // Returns the cached manager, so analytics calls from MeshRepairActivity go through the same
      // object as those from RoomActivity and NodeActivity.
      MeshRepairActivity_MembersInjector.injectMAnalyticsManager(
          instance, providesAnalyticsManagerProvider.get());
      return instance;
    }

    @Override
    public void inject(MeshRepairActivity activity) {
      injectMeshRepairActivity(activity);
    }
  }

  private final class RoutinesActivitySubcomponentImpl
      implements ActivityModule_BindPresetActivity.RoutinesActivitySubcomponent {
    private RoutinesActivitySubcomponentImpl(RoutinesActivity instance) {}

    /**
     * RoutinesActivity gets the three base members and nothing else.
     */
    private RoutinesActivity injectRoutinesActivity(RoutinesActivity instance) {
      BaseActivity_MembersInjector.injectMBleWrapper(
          instance, providesBleWrapperProvider.get());
      BaseActivity_MembersInjector.injectFragmentDispatchingAndroidInjector(
          instance, getDispatchingAndroidInjectorOfObject());
      BaseActivity_MembersInjector.injectMPermissionManager(
          instance, new PermissionManager());
      return instance;
    }

    @Override
    public void inject(RoutinesActivity activity) {
      injectRoutinesActivity(activity);
    }
  }

  private final class RoutineDetailActivitySubcomponentImpl
      implements ActivityModule_BindRoutineDetailActivity.RoutineDetailActivitySubcomponent {
    private RoutineDetailActivitySubcomponentImpl(RoutineDetailActivity instance) {}

    /**
     * RoutineDetailActivity gets the three base members and nothing else.
     */
    private RoutineDetailActivity injectRoutineDetailActivity(RoutineDetailActivity instance) {
      BaseActivity_MembersInjector.injectMBleWrapper(
          instance, providesBleWrapperProvider.get());
      BaseActivity_MembersInjector.injectFragmentDispatchingAndroidInjector(
          instance, getDispatchingAndroidInjectorOfObject());
      BaseActivity_MembersInjector.injectMPermissionManager(
          instance, new PermissionManager());
      return instance;
    }

    @Override
    public void inject(RoutineDetailActivity activity) {
      injectRoutineDetailActivity(activity);
    }
  }

  private final class RoutineTaskActivitySubcomponentImpl
      implements ActivityModule_BindRoutineTaskActivity.RoutineTaskActivitySubcomponent {
    private RoutineTaskActivitySubcomponentImpl(RoutineTaskActivity instance) {}

    /**
     * RoutineTaskActivity gets the three base members and nothing else.
     */
    private RoutineTaskActivity injectRoutineTaskActivity(RoutineTaskActivity instance) {
      BaseActivity_MembersInjector.injectMBleWrapper(
          instance, providesBleWrapperProvider.get());
      BaseActivity_MembersInjector.injectFragmentDispatchingAndroidInjector(
          instance, getDispatchingAndroidInjectorOfObject());
      BaseActivity_MembersInjector.injectMPermissionManager(
          instance, new PermissionManager());
      return instance;
    }

    @Override
    public void inject(RoutineTaskActivity activity) {
      injectRoutineTaskActivity(activity);
    }
  }

  private final class RoutineTaskDetailActivitySubcomponentImpl
      implements ActivityModule_BindRoutineTaskDetailActivity.RoutineTaskDetailActivitySubcomponent {
    private RoutineTaskDetailActivitySubcomponentImpl(RoutineTaskDetailActivity instance) {}

    /**
     * RoutineTaskDetailActivity gets the three base members and nothing else.
     */
    private RoutineTaskDetailActivity injectRoutineTaskDetailActivity(
        RoutineTaskDetailActivity instance) {
      BaseActivity_MembersInjector.injectMBleWrapper(
          instance, providesBleWrapperProvider.get());
      BaseActivity_MembersInjector.injectFragmentDispatchingAndroidInjector(
          instance, getDispatchingAndroidInjectorOfObject());
      BaseActivity_MembersInjector.injectMPermissionManager(
          instance, new PermissionManager());
      return instance;
    }

    @Override
    public void inject(RoutineTaskDetailActivity activity) {
      injectRoutineTaskDetailActivity(activity);
    }
  }

  private final class MoreSpeakerActivitySubcomponentImpl
      implements ActivityModule_BindMoreSpeakerActivity.MoreSpeakerActivitySubcomponent {
    /**
     * As with the other Impl constructors, the parameter is unused and the subcomponent holds no
     * reference to the activity.
     */
    private MoreSpeakerActivitySubcomponentImpl(MoreSpeakerActivity moreSpeakerActivity) {}

    /**
     * MoreSpeakerActivity gets the three base members and nothing else.
     */
    private MoreSpeakerActivity injectMoreSpeakerActivity(
        MoreSpeakerActivity instance) {
      BaseActivity_MembersInjector.injectMBleWrapper(
          instance, providesBleWrapperProvider.get());
      BaseActivity_MembersInjector.injectFragmentDispatchingAndroidInjector(
          instance, getDispatchingAndroidInjectorOfObject());
      BaseActivity_MembersInjector.injectMPermissionManager(
          instance, new PermissionManager());
      return instance;
    }

    @Override
    public void inject(MoreSpeakerActivity activity) {
      injectMoreSpeakerActivity(activity);
    }
  }

  // Fragment subcomponents have an empty inject. The map entry and this class still exist so that
  // a dispatching lookup for LoginFragment finds a factory instead of throwing.
  private final class LoginFragmentSubcomponentImpl
      implements FragmentModule_BindLoginFragment.LoginFragmentSubcomponent {
    private LoginFragmentSubcomponentImpl(LoginFragment fragment) {}

    /**
     * Sets no fields. A field added to LoginFragment for injection would stay unset until this
     * method sets it.
     */
    @Override
    public void inject(LoginFragment fragment) {}
  }

  // Like LoginFragment, CreateAccountFragment is registered but gets no members.
  private final class CreateAccountFragmentSubcomponentImpl
      implements FragmentModule_BindCreateAccountFragment.CreateAccountFragmentSubcomponent {
    private CreateAccountFragmentSubcomponentImpl(CreateAccountFragment fragment) {}

    @Override
    public void inject(CreateAccountFragment fragment) {}
  }

  // VerificationFragment is registered but gets no members.
  private final class VerificationFragmentSubcomponentImpl
      implements FragmentModule_BindVerificationFragment.VerificationFragmentSubcomponent {
    private VerificationFragmentSubcomponentImpl(VerificationFragment fragment) {}

    @Override
    public void inject(VerificationFragment fragment) {}
  }

  // ForgetPasswordFragment is registered but gets no members.
  private final class ForgetPasswordFragmentSubcomponentImpl
      implements FragmentModule_BindForgetPasswordFragment.ForgetPasswordFragmentSubcomponent {
    private ForgetPasswordFragmentSubcomponentImpl(ForgetPasswordFragment fragment) {}

    @Override
    public void inject(ForgetPasswordFragment fragment) {}
  }

  // MasterControlFragment is registered but gets no members; nothing from RoomActivity's analytics
  // manager or BleWrapper reaches it through this path.
  private final class MasterControlFragmentSubcomponentImpl
      implements FragmentModule_BindMasterControlFragment.MasterControlFragmentSubcomponent {
    private MasterControlFragmentSubcomponentImpl(MasterControlFragment fragment) {}

    @Override
    public void inject(MasterControlFragment fragment) {}
  }

  // The last subcomponent. DeviceListFragment injection finds its factory and then sets nothing.
  private final class DeviceListFragmentSubcomponentImpl
      implements FragmentModule_BindDeviceListFragment.DeviceListFragmentSubcomponent {
    private DeviceListFragmentSubcomponentImpl(DeviceListFragment fragment) {}

    @Override
    public void inject(DeviceListFragment fragment) {}
  }
}
