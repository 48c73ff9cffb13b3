/*
 * Activity-scoped Dagger subcomponent, created through AppComponent's plus with a SplashModule,
 * that injects SplashActivity.
 */
package com.dorteren.gift.secret.components

import com.dorteren.gift.secret.SplashActivity
import com.dorteren.gift.secret.common.ActivityScope
import com.dorteren.gift.secret.modules.SplashModule
import dagger.Subcomponent

@ActivityScope
@Subcomponent(modules = arrayOf(SplashModule::class))
interface SplashComponent {

   fun inject(splashActivity: SplashActivity)
}
