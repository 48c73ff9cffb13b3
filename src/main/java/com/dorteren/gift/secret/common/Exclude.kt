/*
 * Field-only annotation kept at runtime, so reflection can detect marked fields.
 */
package com.dorteren.gift.secret.common

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Exclude
