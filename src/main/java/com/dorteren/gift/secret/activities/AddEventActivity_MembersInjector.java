/*
 * Sets the add-event screen's presenter field. injectMembers fetches a presenter from the provider
 * passed to create() or the constructor and hands it to the static setter. The component calls the
 * setter itself with its cached presenter, bypassing this class's provider.
 */
package com.dorteren.gift.secret.activities;

import com.dorteren.gift.secret.presenters.AddEventPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AddEventActivity_MembersInjector implements MembersInjector<AddEventActivity> {
  private final Provider<AddEventPresenter> addEventPresenterProvider;

  public AddEventActivity_MembersInjector(Provider<AddEventPresenter> addEventPresenterProvider) {
    this.addEventPresenterProvider = addEventPresenterProvider;
  }

  public static MembersInjector<AddEventActivity> create(
      Provider<AddEventPresenter> addEventPresenterProvider) {
    return new AddEventActivity_MembersInjector(addEventPresenterProvider);
  }

  @Override
  public void injectMembers(AddEventActivity instance) {
    injectAddEventPresenter(instance, addEventPresenterProvider.get());
  }

  public static void injectAddEventPresenter(AddEventActivity instance,
      AddEventPresenter addEventPresenter) {
    // Writes the field directly, so the field must be reachable from this package; a null value is
    // stored unchanged.
    instance.addEventPresenter = addEventPresenter;
  }
}
