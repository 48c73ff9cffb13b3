/*
 * Declares ActivityScope, a javax.inject scope annotation kept at runtime.
 */
package com.dorteren.gift.secret.common

import javax.inject.Scope

@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class ActivityScope
