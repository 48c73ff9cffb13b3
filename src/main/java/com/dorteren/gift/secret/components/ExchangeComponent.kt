/*
 * Dagger subcomponent in ExchangeScope, created through AppComponent's plus with an
 * ExchangeModule, that fills the injected fields of the add-event and add-person activities.
 */
package com.dorteren.gift.secret.components

import com.dorteren.gift.secret.activities.AddEventActivity
import com.dorteren.gift.secret.activities.AddPersonActivity
import com.dorteren.gift.secret.common.ExchangeScope
import com.dorteren.gift.secret.modules.ExchangeModule
import dagger.Subcomponent

@ExchangeScope
@Subcomponent(modules = arrayOf(ExchangeModule::class))
interface ExchangeComponent {

   fun inject(addEventActivity: AddEventActivity)

   fun inject(addPersonActivity: AddPersonActivity)
}
