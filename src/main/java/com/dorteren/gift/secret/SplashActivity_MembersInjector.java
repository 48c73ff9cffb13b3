/*
 * Sets the splash screen's presenter field. injectMembers asks the stored provider for a presenter
 * and passes it to the static setter. The component calls that setter directly, using its own
 * cached provider's value.
 */
package com.dorteren.gift.secret;

import com.dorteren.gift.secret.presenters.SplashPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SplashActivity_MembersInjector implements MembersInjector<SplashActivity> {
  private final Provider<SplashPresenter> splashPresenterProvider;

  public SplashActivity_MembersInjector(Provider<SplashPresenter> splashPresenterProvider) {
    this.splashPresenterProvider = splashPresenterProvider;
  }

  public static MembersInjector<SplashActivity> create(
      Provider<SplashPresenter> splashPresenterProvider) {
    return new SplashActivity_MembersInjector(splashPresenterProvider);
  }

  @Override
  public void injectMembers(SplashActivity instance) {
    injectSplashPresenter(instance, splashPresenterProvider.get());
  }

  public static void injectSplashPresenter(SplashActivity instance,
      SplashPresenter splashPresenter) {
    // Writes the field directly, so the field must be visible from this package; a null presenter
    // is stored as given.
    instance.splashPresenter = splashPresenter;
  }
}
