/*
 * Sets the add-person screen's presenter field, which is typed as an AddEventPresenter, not a
 * person-specific presenter. injectMembers reads one presenter from the stored provider and passes
 * it to the static setter. The component calls that setter directly with the same cached presenter
 * it gives the add-event screen.
 */
package com.dorteren.gift.secret.activities;

import com.dorteren.gift.secret.presenters.AddEventPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AddPersonActivity_MembersInjector implements MembersInjector<AddPersonActivity> {
  private final Provider<AddEventPresenter> addEventPresenterProvider;

  public AddPersonActivity_MembersInjector(Provider<AddEventPresenter> addEventPresenterProvider) {
    this.addEventPresenterProvider = addEventPresenterProvider;
  }

  public static MembersInjector<AddPersonActivity> create(
      Provider<AddEventPresenter> addEventPresenterProvider) {
    return new AddPersonActivity_MembersInjector(addEventPresenterProvider);
  }

  @Override
  public void injectMembers(AddPersonActivity instance) {
    injectAddEventPresenter(instance, addEventPresenterProvider.get());
  }

  public static void injectAddEventPresenter(AddPersonActivity instance,
      AddEventPresenter addEventPresenter) {
    // Assigns the field with no checks, so a null presenter leaves the field null.
    instance.addEventPresenter = addEventPresenter;
  }
}
