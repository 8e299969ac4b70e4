/*
 * Shows the help layout with an up arrow and the help title in the action bar. The arrow finishes
 * the activity, and EventLogger's shown and closed calls bracket each span from resume to pause.
 */
package com.download.insta.save.help

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import app.rate.tracking.EventLogger
import com.download.insta.save.R

class HelpActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.help)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // The up arrow arrives as android.R.id.home; any other item falls through to the
            // default handling.
            android.R.id.home -> {
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        EventLogger.logShown(this)
    }

    override fun onPause() {
        super.onPause()
        EventLogger.logClosed(this)
    }
}
