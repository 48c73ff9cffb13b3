/*
 * Carries the fields of a resend-email payload for Gson. Each property is bound to an
 * underscore-prefixed JSON key through @SerializedName, so renaming a Kotlin property leaves its
 * wire name unchanged.
 */
package com.dorteren.gift.secret.entities

import com.google.gson.annotations.SerializedName
import java.util.ArrayList
import java.util.Date

/**
 * _when is a java.util.Date, so its JSON form follows the Gson instance's date settings, while
 * _hour and _minute travel as separate Ints.
 */
data class ResendEmail(
        @SerializedName("_language") val _language: String,
        @SerializedName("_details") val _details: String,
        @SerializedName("_when") val _when: Date,
        @SerializedName("_title") val _title: String,
        @SerializedName("_email") val _email: String,
        @SerializedName("_to") val _to: String,
        @SerializedName("_gifts") val _gifts: ArrayList<String>,
        @SerializedName("_name") val _name: String,

        @SerializedName("_giftOptions") val _giftOptions: Boolean,
        @SerializedName("_maxPrice") val _maxPrice: Double,
        @SerializedName("_minPrice") val _minPrice: Double,
        @SerializedName("_longitude") val _longitude: Double,
        @SerializedName("_latitude") val _latitude: Double,
        @SerializedName("_hour") val _hour: Int,
        @SerializedName("_minute") val _minute: Int,
        @SerializedName("_location") val _location: String) {
}
