package com.dorteren.gift.secret.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.dorteren.gift.secret.R

/**
 * The licences of the libraries that the app ships, as plain text under a toolbar.
 */
class LicensesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_licenses)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The toolbar was just set as the support action bar, so supportActionBar is not null
        // here.
        supportActionBar!!.title = getString(R.string.licenses_title)
        // This shows the Up arrow, whose press is handled in onOptionsItemSelected.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow acts like Back, as in AboutUsActivity.
        if (item.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }
}
