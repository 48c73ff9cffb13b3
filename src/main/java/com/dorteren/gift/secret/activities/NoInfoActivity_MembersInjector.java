/*
 * Sets the no-info screen's field with a MainPresenter. injectMembers takes one from the stored
 * provider and hands it to the static setter. The component skips injectMembers and calls the
 * setter with its own cached presenter.
 */
package com.dorteren.gift.secret.activities;

import com.dorteren.gift.secret.presenters.MainPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class NoInfoActivity_MembersInjector implements MembersInjector<NoInfoActivity> {
  private final Provider<MainPresenter> mainPresenterProvider;

  public NoInfoActivity_MembersInjector(Provider<MainPresenter> mainPresenterProvider) {
    this.mainPresenterProvider = mainPresenterProvider;
  }

  public static MembersInjector<NoInfoActivity> create(
      Provider<MainPresenter> mainPresenterProvider) {
    return new NoInfoActivity_MembersInjector(mainPresenterProvider);
  }

  @Override
  public void injectMembers(NoInfoActivity instance) {
    injectMainPresenter(instance, mainPresenterProvider.get());
  }

  public static void injectMainPresenter(NoInfoActivity instance, MainPresenter mainPresenter) {
    // Plain field assignment, so a null presenter is stored and nothing is validated.
    instance.mainPresenter = mainPresenter;
  }
}
