/*
 * Hosts the settings screen. It shows an up button in the action bar and puts a SettingsFragment
 * into the content container.
 */
package com.download.insta.save

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity

class MySettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigning the whole value replaces any other system UI flags with the light status bar
        // flag alone.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        setContentView(R.layout.settings_activity_a)
        setTitle(R.string.settings)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        val transaction = supportFragmentManager.beginTransaction()
        // The replace call swaps out any fragment already in the container.
        transaction.replace(R.id.content, SettingsFragment())
        transaction.commit()
    }
}
