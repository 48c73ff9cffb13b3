/*
 * Contract for presenters: a mutable, nullable context and a view of type T.
 */
package com.dorteren.gift.secret.presenters

import android.content.Context

interface Presenter<T> {

    var kContext: Context?

    var kView: T?

}
