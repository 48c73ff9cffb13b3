/*
 * Holds compile-time constants used across the app: date and time patterns for formatting and
 * parsing, a few integer codes, and the string names under which an authorization token, a
 * Facebook login flag and a register token are handled.
 */
package com.elravex.common

object DorterenDefinitions {
    const val DATE_FRONT = "dd.MM.yyyy"
    const val DATE_SERVER = "yyyy-MM-dd"
    const val DATE_TIME_SERVER = "yyyy-MM-dd HH:mm:ss"
    const val DATE_TIME_SQL = "yyyy-MM-dd HH:mm:ss"
    /**
     * The hh plus a pattern gives a 12-hour clock with an AM/PM marker, unlike the HH patterns,
     * which run from 00 to 23.
     */
    const val DATE_TIME = "hh:mm a"
    const val DATE_TIME_24 = "HH:mm:ss"
    const val DATE_TIME_UTC = "yyyy-MM-dd'T'HH:mm:ssz"
    const val DATE_ANDROID = "dd/MM/yyyy"
    const val DATE_TIME_ANDROID = "dd/MM/yyyy HH:mm:ss"
    const val DATE_FRONT_TIME = "dd.MM.yyyy hh:mm a"
    const val DATE_TIME_SIMPLE_DAY_MONTH = "dd/MM/yyyy HH:mm:ss"
    const val STRING_NULL = ""
    const val ZERO = -1
    const val WEB_SERVICE_LOGIN = -36
    const val AUTH_TOKEN = "AuthorizationToken"
    const val BEARER = "Bearer"
    const val IsFacebookLoggedIn = "IsFacebookLoggedIn"
    const val REGISTER_TOKEN = "registerToken"
}
