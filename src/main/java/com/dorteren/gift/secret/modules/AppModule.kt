/*
 * Dagger module exposing the BaseApp instance it was constructed with as a singleton binding.
 */
package com.dorteren.gift.secret.modules

import com.dorteren.gift.secret.BaseApp
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class AppModule(private val app: BaseApp) {

    @Provides
    @Singleton
    fun provideApp(): BaseApp {
        return app
    }

}
