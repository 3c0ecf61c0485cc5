package com.belvovio.ddna;

import com.belvovio.ddna.controller.service.SitesListService_GeneratedInjector;
import com.belvovio.ddna.controller.utils.FetchAddressIntentService_GeneratedInjector;
import com.belvovio.ddna.di.entrypoint.LocationHandlerEntryPoint;
import com.belvovio.ddna.di.modules.ApiSitesModule;
import com.belvovio.ddna.di.modules.AppModule;
import com.belvovio.ddna.di.modules.Bit4idMediaServicesModule;
import com.belvovio.ddna.di.modules.FetchAddressServiceModule;
import com.belvovio.ddna.di.modules.HistoryActivityModule;
import com.belvovio.ddna.di.modules.HomeViewModelModule;
import com.belvovio.ddna.di.modules.SiteListServiceModule;
import com.belvovio.ddna.di.modules.SitesListModule;
import com.belvovio.ddna.di.modules.TimestampProvidersModule;
import com.belvovio.ddna.timestamp.ui.timestamping.TimestampTypeSelectionActivity_GeneratedInjector;
import com.belvovio.ddna.ui.fragment.BrowserFragment_GeneratedInjector;
import com.belvovio.ddna.ui.fragment.SitesListFragment_GeneratedInjector;
import com.belvovio.ddna.view.FileSignerActivity_GeneratedInjector;
import com.belvovio.ddna.view.SignActivity_GeneratedInjector;
import com.belvovio.ddna.view.graphicsignature.CreatePDFGraphicSignatureActivity_GeneratedInjector;
import com.belvovio.ddna.view.selectcountry.SelectCountryActivity_GeneratedInjector;
import com.belvovio.ddna.view.selectcountry.di.modules.SelectCountryViewModelModule;
import com.belvovio.ddna.view.selectcountry.viewmodel.SelectCountryViewModel_HiltModules;
import com.belvovio.ddna.viewmodel.HomeViewModel_HiltModules;

import dagger.Binds;
import dagger.Component;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

/**
 * A container of static component related classes.
 */
public final class Bit4Application_HiltComponents {
  /**
   * Holds only nested component types, so it is never instantiated.
   */
  private Bit4Application_HiltComponents() {
  }

  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  @Module(
      subcomponents = ViewWithFragmentC.class
  )
  static interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Child of ActivityC. It holds BrowserFragment and SitesListFragment injection, and its builder
   * module makes ViewWithFragmentC its child.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements BrowserFragment_GeneratedInjector,
      SitesListFragment_GeneratedInjector,
      FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  @Module(
      subcomponents = FragmentC.class
  )
  static interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * A view component with no fragment parent. It only sees activity-level bindings.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  @Module(
      subcomponents = ViewC.class
  )
  static interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * One instance is created per ViewModel. Bindings placed here can be injected into ViewModels,
   * but not into activities or fragments.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          HomeViewModel_HiltModules.BindsModule.class,
          SelectCountryViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  @Module(
      subcomponents = ViewModelC.class
  )
  static interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Child of ActivityRetainedC and parent of FragmentC and ViewC. Modules listed here are visible
   * to this activity component and to every fragment and view below it.
   */
  @Subcomponent(
      modules = {
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class,
          Bit4idMediaServicesModule.class,
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          HistoryActivityModule.class,
          TimestampProvidersModule.class
      }
  )
  public abstract static class ActivityC implements HomeActivity_GeneratedInjector,
      TimestampTypeSelectionActivity_GeneratedInjector,
      FileSignerActivity_GeneratedInjector,
      SignActivity_GeneratedInjector,
      CreatePDFGraphicSignatureActivity_GeneratedInjector,
      SelectCountryActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  @Module(
      subcomponents = ActivityC.class
  )
  static interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  @Subcomponent(
      modules = {
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HomeViewModel_HiltModules.KeyModule.class,
          SelectCountryViewModel_HiltModules.KeyModule.class
      }
  )
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * The subcomponents attribute is what makes ActivityRetainedC a child of SingletonC. Removing
   * this module from SingletonC cuts off every activity-level component below it.
   */
  @Module(
      subcomponents = ActivityRetainedC.class
  )
  static interface ActivityRetainedCBuilderModule {
    /**
     * Hilt's managers request the generic builder type through entry points. This binding routes
     * that request to the concrete builder of this subcomponent. The other builder modules do the
     * same for their own level.
     */
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Child of SingletonC. The two service modules apply only to SitesListService and
   * FetchAddressIntentService, not to activities.
   */
  @Subcomponent(
      modules = {
          FetchAddressServiceModule.class,
          SiteListServiceModule.class
      }
  )
  public abstract static class ServiceC implements SitesListService_GeneratedInjector,
      FetchAddressIntentService_GeneratedInjector,
      ServiceComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  @Module(
      subcomponents = ServiceC.class
  )
  static interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  @Singleton
  @Component(
      modules = {
          ApiSitesModule.class,
          AppModule.class,
          ApplicationContextModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class,
          Bit4idMediaServicesModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          HomeViewModelModule.class,
          SelectCountryViewModelModule.class,
          SitesListModule.class
      }
  )
  public abstract static class SingletonC implements Bit4Application_GeneratedInjector,
      LocationHandlerEntryPoint,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }
}
