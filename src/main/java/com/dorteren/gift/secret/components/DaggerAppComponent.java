/*
 * Wires presenters into screens. The root component, made by builder() or create(), hands out
 * three child components through plus(), one per module. Each child turns its module's factory
 * into a caching provider once, at construction. Its inject methods pass that provider's presenter
 * to the matching members-injector setter. The root holds no state, and all presenter caching
 * lives in the child instances.
 */
package com.dorteren.gift.secret.components;

import com.dorteren.gift.secret.BaseApp;
import com.dorteren.gift.secret.SplashActivity;
import com.dorteren.gift.secret.SplashActivity_MembersInjector;
import com.dorteren.gift.secret.activities.AddEventActivity;
import com.dorteren.gift.secret.activities.AddEventActivity_MembersInjector;
import com.dorteren.gift.secret.activities.AddPersonActivity;
import com.dorteren.gift.secret.activities.AddPersonActivity_MembersInjector;
import com.dorteren.gift.secret.activities.NoInfoActivity;
import com.dorteren.gift.secret.activities.NoInfoActivity_MembersInjector;
import com.dorteren.gift.secret.modules.AppModule;
import com.dorteren.gift.secret.modules.ExchangeModule;
import com.dorteren.gift.secret.modules.ExchangeModule_ProvideEventPresenterFactory;
import com.dorteren.gift.secret.modules.MainModule;
import com.dorteren.gift.secret.modules.MainModule_ProvideMainPresenterFactory;
import com.dorteren.gift.secret.modules.SplashModule;
import com.dorteren.gift.secret.modules.SplashModule_ProvideSplashPresenterFactory;
import com.dorteren.gift.secret.presenters.AddEventPresenter;
import com.dorteren.gift.secret.presenters.MainPresenter;
import com.dorteren.gift.secret.presenters.SplashPresenter;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {
  /**
   * This private constructor is reachable only through builder() and create().
   */
  private DaggerAppComponent() {

  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Gives the same result as builder().build(), since the builder carries no settings.
   */
  public static AppComponent create() {
    return new Builder().build();
  }

  @Override
  public SplashComponent plus(SplashModule splashModule) {
    // Dagger's check throws NullPointerException for a null module before any child is built.
    Preconditions.checkNotNull(splashModule);
    // Each call yields a new child with its own cached presenter, so two plus calls give two
    // different presenters.
    return new SplashComponentImpl(splashModule);
  }

  @Override
  public MainComponent plus(MainModule mainModule) {
    Preconditions.checkNotNull(mainModule);
    return new MainComponentImpl(mainModule);
  }

  @Override
  public ExchangeComponent plus(ExchangeModule exchangeModule) {
    Preconditions.checkNotNull(exchangeModule);
    return new ExchangeComponentImpl(exchangeModule);
  }

  /**
   * No members are set on baseApp, and the call returns at once.
   */
  @Override
  public void inject(BaseApp baseApp) {
  }

  public static final class Builder {
    private Builder() {
    }

    public AppComponent build() {
      return new DaggerAppComponent();
    }

    /**
     * The module is null-checked and then dropped; build() uses no module and returns a fresh
     * component.
     */
    @Deprecated
    public Builder appModule(AppModule appModule) {
      Preconditions.checkNotNull(appModule);
      return this;
    }
  }

  private final class SplashComponentImpl implements SplashComponent {
    private Provider<SplashPresenter> provideSplashPresenterProvider;

    private SplashComponentImpl(
        SplashModule splashModuleParam) {

      initialize(splashModuleParam);

    }

    private void initialize(final SplashModule splashModuleParam) {
      // DoubleCheck makes the first get() call the module's factory, then returns that same
      // instance, under a lock, on every later get().
      this.provideSplashPresenterProvider =
          DoubleCheck.provider(
              SplashModule_ProvideSplashPresenterFactory.create(splashModuleParam));

    }

    @Override
    public void inject(SplashActivity splashActivity) {
      injectSplashActivity(splashActivity);
    }

    private SplashActivity injectSplashActivity(SplashActivity instance) {
      // Injecting two SplashActivity objects through one child gives both the same presenter
      // instance.
      SplashActivity_MembersInjector.injectSplashPresenter(
          instance, provideSplashPresenterProvider.get());
      return instance;
    }

  }

  private final class MainComponentImpl implements MainComponent {
    private Provider<MainPresenter> provideMainPresenterProvider;

    private MainComponentImpl(
        MainModule mainModuleParam) {

      initialize(mainModuleParam);

    }

    private void initialize(final MainModule mainModuleParam) {
      // Cached the same way as the splash provider, giving one MainPresenter per child.
      this.provideMainPresenterProvider =
          DoubleCheck.provider(MainModule_ProvideMainPresenterFactory.create(mainModuleParam));

    }

    @Override
    public void inject(NoInfoActivity noInfoActivity) {
      injectNoInfoActivity(noInfoActivity);
    }

    private NoInfoActivity injectNoInfoActivity(NoInfoActivity instance) {
      NoInfoActivity_MembersInjector.injectMainPresenter(
          instance, provideMainPresenterProvider.get());
      return instance;
    }

  }

  private final class ExchangeComponentImpl implements ExchangeComponent {
    private Provider<AddEventPresenter> provideEventPresenterProvider;

    private ExchangeComponentImpl(
        ExchangeModule exchangeModuleParam) {

      initialize(exchangeModuleParam);

    }

    private void initialize(final ExchangeModule exchangeModuleParam) {
      // This single provider feeds both inject paths below, so an AddEventActivity and an
      // AddPersonActivity injected by one child share one AddEventPresenter.
      this.provideEventPresenterProvider =
          DoubleCheck.provider(
              ExchangeModule_ProvideEventPresenterFactory.create(exchangeModuleParam));

    }

    @Override
    public void inject(AddEventActivity addEventActivity) {
      injectAddEventActivity(addEventActivity);
    }

    @Override
    public void inject(AddPersonActivity addPersonActivity) {
      injectAddPersonActivity(addPersonActivity);
    }

    private AddEventActivity injectAddEventActivity(AddEventActivity instance) {
      AddEventActivity_MembersInjector.injectAddEventPresenter(
          instance, provideEventPresenterProvider.get());
      return instance;
    }

    private AddPersonActivity injectAddPersonActivity(AddPersonActivity instance) {
      // Uses the AddPersonActivity injector, whose field is also typed AddEventPresenter.
      AddPersonActivity_MembersInjector.injectAddEventPresenter(
          instance, provideEventPresenterProvider.get());
      return instance;
    }

  }
}
