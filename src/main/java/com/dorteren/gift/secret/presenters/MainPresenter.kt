/*
 * Presenter for MainView that stores the context and view its owner assigns; both start null.
 */
package com.dorteren.gift.secret.presenters

import android.content.Context
import com.dorteren.gift.secret.views.MainView

class MainPresenter : Presenter<MainView> {

    override var kContext: Context? = null
    override var kView: MainView? = null

    fun requestEvents() {
    }

}
