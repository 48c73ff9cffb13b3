/*
 * Gives Dagger a Factory for the splash presenter. The bound SplashModule is held in a final
 * field, and each get goes through the static provideSplashPresenter.
 */
package com.dorteren.gift.secret.modules;

import com.dorteren.gift.secret.presenters.SplashPresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * A {@link Factory} for a {@link SplashPresenter} instance.
 *
 */
public final class SplashModule_ProvideSplashPresenterFactory implements Factory<SplashPresenter> {
    private final SplashModule module;

    public SplashModule_ProvideSplashPresenterFactory(SplashModule module) {
        this.module = module;
    }

    @Override
    public SplashPresenter get() {
        return provideSplashPresenter(this.module);
    }

    public static SplashModule_ProvideSplashPresenterFactory create(SplashModule module) {
        return new SplashModule_ProvideSplashPresenterFactory(module);
    }

    public static SplashPresenter provideSplashPresenter(SplashModule instance) {
        // A null from the module raises an exception here instead of reaching the injected field.
        return Preconditions.checkNotNullFromProvides(instance.provideSplashPresenter());
    }

}
