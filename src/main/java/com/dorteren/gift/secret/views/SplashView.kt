/*
 * Splash screen callback; the flag tells whether any stored events exist.
 */
package com.dorteren.gift.secret.views

interface SplashView {

    fun toApp(hasEvents: Boolean)

}
