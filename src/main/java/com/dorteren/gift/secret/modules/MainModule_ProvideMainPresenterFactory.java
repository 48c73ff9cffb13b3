/*
 * Adapts MainModule's provideMainPresenter to Dagger's Factory interface. The factory stores no
 * result, so whether get returns the same presenter each time depends only on the module.
 */
package com.dorteren.gift.secret.modules;

import com.dorteren.gift.secret.presenters.MainPresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * A {@link Factory} for a {@link MainPresenter} instance.
 *
 */
public final class MainModule_ProvideMainPresenterFactory implements Factory<MainPresenter> {
    /**
     * Set once in the constructor and read by every get call.
     */
    private final MainModule module;

    public MainModule_ProvideMainPresenterFactory(MainModule module) {
        this.module = module;
    }

    @Override
    public MainPresenter get() {
        return provideMainPresenter(this.module);
    }

    public static MainModule_ProvideMainPresenterFactory create(MainModule module) {
        return new MainModule_ProvideMainPresenterFactory(module);
    }

    public static MainPresenter provideMainPresenter(MainModule instance) {
        return Preconditions.checkNotNullFromProvides(instance.provideMainPresenter());
    }

}
