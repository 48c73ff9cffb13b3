/*
 * Dagger module supplying one MainPresenter per ActivityScope component, built with no arguments,
 * so its context and view start null.
 */
package com.dorteren.gift.secret.modules

import com.dorteren.gift.secret.common.ActivityScope
import com.dorteren.gift.secret.presenters.MainPresenter
import dagger.Module
import dagger.Provides

@Module
class MainModule {

    @ActivityScope
    @Provides
    fun provideMainPresenter(): MainPresenter {
        return MainPresenter()
    }

}
