/*
 * IOException with a fixed Spanish message asking the user to check connectivity.
 */
package com.dorteren.gift.secret.error

import java.io.IOException

class NoInternetException : IOException() {

    override val message: String get() {
        return "Verifica tu conexión a internet"
    }

}
