package com.dorteren.gift.secret.presenters

import android.content.Context
import com.dorteren.gift.secret.database.DataHandler
import com.dorteren.gift.secret.views.SplashView
import com.elravex.common.DorterenLogger
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Timer
import kotlin.concurrent.timerTask

class SplashPresenter : Presenter<SplashView> {

    override var kContext: Context? = null
    override var kView: SplashView? = null

    fun handleAnimation() {
        DorterenLogger.logDebug(kContext, "Handle", "MVP")
    }

    fun migrateDB() {
        // This runs synchronously on the caller's thread before any scheduling and throws if
        // kContext is null.
        DataHandler.migration(kContext!!)
        Observable.just(Unit)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Keep the splash visible for a fixed delay before leaving it
                    Timer("splashDelay", true).schedule(timerTask {
                        // Three seconds after emission the timer's daemon thread hands the step
                        // to the main thread, which skips it if the view was cleared.
                        AndroidSchedulers.mainThread().scheduleDirect {
                            kView?.toApp(!DataHandler.getAllEvents().isEmpty())
                        }
                    }, 3000)
                }
    }

}
