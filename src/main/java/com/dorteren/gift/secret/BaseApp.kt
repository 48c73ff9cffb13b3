/*
 * Application startup: onCreate initializes Realm and registers the default configuration, with
 * its schema version and migration, before injecting itself through the Dagger graph.
 */
package com.dorteren.gift.secret

import androidx.multidex.MultiDexApplication
import com.dorteren.gift.secret.components.AppComponent
import com.dorteren.gift.secret.components.DaggerAppComponent
import com.dorteren.gift.secret.database.SecretGRealmMigration
import com.dorteren.gift.secret.modules.AppModule
import io.realm.Realm
import io.realm.RealmConfiguration

class BaseApp : MultiDexApplication() {

    /**
     * Built once on first access and then reused by every later read of component.
     */
    val component: AppComponent by lazy {
        DaggerAppComponent
            .builder()
            .appModule(AppModule(this))
            .build()
    }

    override fun onCreate() {
        super.onCreate()

        Realm.init(this)

        val config = RealmConfiguration.Builder()
            .name(Realm.DEFAULT_REALM_NAME)
            .schemaVersion(3L)
            .migration(SecretGRealmMigration())
            .build()

        Realm.setDefaultConfiguration(config)

        component.inject(this)
    }

}
