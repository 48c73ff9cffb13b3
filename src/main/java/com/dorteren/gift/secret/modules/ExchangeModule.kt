/*
 * Dagger module giving each ExchangeScope component one AddEventPresenter, built with no arguments
 * and reused within that scope.
 */
package com.dorteren.gift.secret.modules

import com.dorteren.gift.secret.common.ExchangeScope
import com.dorteren.gift.secret.presenters.AddEventPresenter
import dagger.Module
import dagger.Provides

@Module
class ExchangeModule {

    @ExchangeScope
    @Provides
    fun provideEventPresenter(): AddEventPresenter {
        return AddEventPresenter()
    }

}
