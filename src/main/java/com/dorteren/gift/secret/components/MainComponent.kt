/*
 * Activity-scoped Dagger subcomponent, created through AppComponent's plus with a MainModule, that
 * injects NoInfoActivity.
 */
package com.dorteren.gift.secret.components

import com.dorteren.gift.secret.activities.NoInfoActivity
import com.dorteren.gift.secret.common.ActivityScope
import com.dorteren.gift.secret.modules.MainModule
import dagger.Subcomponent

@ActivityScope
@Subcomponent(modules = (arrayOf(MainModule::class)))
interface MainComponent {

   fun inject(noInfoActivity: NoInfoActivity)
}
