/*
 * Declares an empty public class with no fields or methods.
 */
package com.dorteren.gift.secret;

public class DataBindingTriggerClass {
}
