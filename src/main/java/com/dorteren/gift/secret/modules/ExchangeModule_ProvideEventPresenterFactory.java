/*
 * Adapts ExchangeModule's provideEventPresenter to Dagger's Factory interface. The constructor or
 * create binds one module, and every get delegates to the static provideEventPresenter, which
 * calls that module and null-checks the result.
 */
package com.dorteren.gift.secret.modules;

import com.dorteren.gift.secret.presenters.AddEventPresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * A {@link Factory} for a {@link AddEventPresenter} instance.
 *
 */
public final class ExchangeModule_ProvideEventPresenterFactory implements Factory<AddEventPresenter> {
    private final ExchangeModule module;

    public ExchangeModule_ProvideEventPresenterFactory(ExchangeModule module) {
        this.module = module;
    }

    @Override
    public AddEventPresenter get() {
        return provideEventPresenter(this.module);
    }

    public static ExchangeModule_ProvideEventPresenterFactory create(ExchangeModule module) {
        return new ExchangeModule_ProvideEventPresenterFactory(module);
    }

    /**
     * Static, so a caller that already holds a module can get the presenter without a factory; a
     * null from the module throws here.
     */
    public static AddEventPresenter provideEventPresenter(ExchangeModule instance) {
        return Preconditions.checkNotNullFromProvides(instance.provideEventPresenter());
    }

}
