/*
 * Dagger module supplying one SplashPresenter per ActivityScope component; callers must set its
 * context before calling migrateDB.
 */
package com.dorteren.gift.secret.modules

import com.dorteren.gift.secret.common.ActivityScope
import com.dorteren.gift.secret.presenters.SplashPresenter
import dagger.Module
import dagger.Provides

@Module
class SplashModule {

    @ActivityScope
    @Provides
    fun provideSplashPresenter(): SplashPresenter {
        return SplashPresenter()
    }

}
