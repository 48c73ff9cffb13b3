/*
 * Launch screen that gets its presenter from a subcomponent added to the application graph, gives
 * the presenter this activity as both context and view, and then starts the database migration.
 * toApp is the view callback that picks the next screen and closes the splash.
 */
package com.dorteren.gift.secret

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dorteren.gift.secret.activities.EventsActivity
import com.dorteren.gift.secret.activities.NoInfoActivity
import com.dorteren.gift.secret.common.getApp
import com.dorteren.gift.secret.components.SplashComponent
import com.dorteren.gift.secret.modules.SplashModule
import com.dorteren.gift.secret.presenters.SplashPresenter
import com.dorteren.gift.secret.views.SplashView
import javax.inject.Inject

class SplashActivity: AppCompatActivity(), SplashView{

    private val component: SplashComponent by lazy {
        getApp().component.plus(SplashModule())
    }

    @Inject
    lateinit var splashPresenter: SplashPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so splashPresenter is already set for the rest of
        // this method.
        component.inject(this)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)

        splashPresenter.kContext = this
        splashPresenter.kView = this

        splashPresenter.migrateDB()
    }

    /**
     * true opens EventsActivity and false opens NoInfoActivity; finish removes the splash so back
     * cannot return to it.
     */
    override fun toApp(hasEvents: Boolean) {
        val intent = when(hasEvents){
            true -> Intent(this, EventsActivity::class.java)
            false -> Intent(this, NoInfoActivity::class.java)
        }
        startActivity(intent)
        finish()
    }

}
