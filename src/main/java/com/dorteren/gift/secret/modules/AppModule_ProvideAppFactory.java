/*
 * Supplies the application object to Dagger: every get call runs the module's provideApp again,
 * with no caching here, and a null result is rejected.
 */
package com.dorteren.gift.secret.modules;

import com.dorteren.gift.secret.BaseApp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * A {@link Factory} for a {@link BaseApp} instance.
 *
 */
public final class AppModule_ProvideAppFactory implements Factory<BaseApp> {
    private final AppModule module;

    public AppModule_ProvideAppFactory(AppModule module) {
        this.module = module;
    }

    @Override
    public BaseApp get() {
        return provideApp(this.module);
    }

    public static AppModule_ProvideAppFactory create(AppModule module) {
        return new AppModule_ProvideAppFactory(module);
    }

    public static BaseApp provideApp(AppModule instance) {
        // checkNotNullFromProvides throws rather than returning null, so a null from provideApp
        // fails when it is injected.
        return Preconditions.checkNotNullFromProvides(instance.provideApp());
    }

}
