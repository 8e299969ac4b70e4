/*
 * Builds the preference screen from the prefs XML and connects two preferences. The notifications
 * switch mirrors the "notify" value in RatePrefs. The clear-cookie entry opens a confirmation
 * dialog, and on confirmation it clears the InstagramHelper cookie.
 */
package com.download.insta.save

import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import app.rate.prefs.RatePrefs
import com.download.insta.util.InstagramHelper

class SettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.prefs, rootKey)
        val notifications = findPreference<SwitchPreferenceCompat>("notifications")
        val clearcookie = findPreference<Preference>("clearcookie")
        // A missing "notify" value reads as true, so the switch starts on.
        val notify = RatePrefs.getBoolean(
                context!!, "notify", true)
        notifications?.setChecked(notify)
        // On Android 8.0 and later the switch is hidden, but its stored value and listener stay in
        // place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifications?.setVisible(false)
        }

        // Returning true lets the switch take the new state after the value is stored.
        notifications?.setOnPreferenceChangeListener(Preference.OnPreferenceChangeListener { _, newValue ->
            RatePrefs.putBoolean(
                    context!!, "notify", newValue as Boolean
            )
            true
        })
        // Returns true so the click counts as handled.
        clearcookie?.setOnPreferenceClickListener(Preference.OnPreferenceClickListener { preference ->
            openClearDialog()
            true
        })
    }

    private fun openClearDialog() {
        val context = context!!
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.action_clera)
        builder.setMessage(R.string.alert_clera)
        // Only the positive button clears the cookie and shows the removal toast.
        builder.setPositiveButton(
                android.R.string.yes
        ) { _, _ ->
            InstagramHelper.instance.clearCookie()
            Toast.makeText(this@SettingsFragment.context!!, R.string.cookie_removed, Toast.LENGTH_LONG).show()
        }
        // The negative button only closes the dialog.
        builder.setNegativeButton(
                android.R.string.no, ClearClickListener
        )
        builder.show()
    }
}
