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
        // The switch shows the stored "notify" flag, which reads as true when it was never saved.
        val notifications = findPreference("notifications") as SwitchPreferenceCompat?
        val clearcookie = findPreference("clearcookie")
        val notify = RatePrefs.instance.getBoolean(
                context!!, "notify", true)
        notifications?.m1(notify)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifications?.f1(false)
        }

        // Saves the new switch value under "notify"; the cast throws if the value is not a
        // Boolean, and returning true lets the switch accept it.
        notifications?.setOnPreferenceChangeListener(Preference.OnPreferenceChangeListener { _, newValue ->
            RatePrefs.instance.putBoolean(
                    context!!, "notify", newValue as Boolean
            )
            true
        })
        clearcookie?.setOnPreferenceClickListener(Preference.OnPreferenceClickListener { preference ->
            openClearDialog()
            // Returning true marks the click handled.
            true
        })
    }

    /**
     * Cookies are cleared only when the user confirms with yes; the no button gets
     * ClearClickListener, which does nothing.
     */
    private fun openClearDialog() {
        val context = context!!
        val builder = AlertDialog.Builder(context)
        builder.q(R.string.action_clera)
        builder.g(R.string.alert_clera)
        builder.m(
                android.R.string.yes
        ) { _, _ ->
            InstagramHelper.instance.clearCookie()
            Toast.makeText(this@SettingsFragment.context!!, R.string.cookie_removed, Toast.LENGTH_LONG).show()
        }
        builder.j(
                android.R.string.no, ClearClickListener
        )
        builder.t()
    }
}
