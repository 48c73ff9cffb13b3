/*
 * Singleton Dagger root component built from AppModule that injects BaseApp and opens the three
 * scoped subcomponents.
 */
package com.dorteren.gift.secret.components

import com.dorteren.gift.secret.BaseApp
import com.dorteren.gift.secret.modules.AppModule
import com.dorteren.gift.secret.modules.ExchangeModule
import com.dorteren.gift.secret.modules.MainModule
import com.dorteren.gift.secret.modules.SplashModule
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(modules = arrayOf(AppModule::class))
interface AppComponent {

   fun inject(app: BaseApp)

   /**
    * Each plus call returns a new child component that also sees the AppModule bindings.
    */
   operator fun plus(mainModule: MainModule): MainComponent

   operator fun plus(splashModule: SplashModule): SplashComponent

   operator fun plus(exchangeModule: ExchangeModule): ExchangeComponent
}
