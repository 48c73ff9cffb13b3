/*
 * Contact record whose only mutable field is isSelected; Serializable lets instances be passed
 * whole.
 */
package com.dorteren.gift.secret.entities

import java.io.Serializable

data class PhoneContact(
        val id: String,
        val name: String,
        val phoneNumber: String,
        val mail: String,
        var isSelected: Boolean) : Serializable
