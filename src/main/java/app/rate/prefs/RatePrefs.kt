/*
 * Stores the rate flag and other values in one private SharedPreferences file. The file is opened
 * from the application context on first use and cached in a static field. Every put uses commit(),
 * so it blocks until the value is written.
 */
package app.rate.prefs

import android.content.Context
import android.content.SharedPreferences

object RatePrefs {

    private val PREFS_NAME = "izhifeimodel"
    private var prefs : SharedPreferences? = null
    private val RATE_OK_KEY = "rateok"

    /**
     * The application context keeps the cached instance from holding on to the first caller's
     * activity.
     */
    private fun getPrefs(context: Context): SharedPreferences {
        if (prefs == null) {
            prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
        return prefs!!
    }

    fun putString(context: Context, key: String, value: String) {
        getPrefs(context).edit().putString(key, value).commit()
    }

    fun getString(context: Context, key: String, defaultValue: String): String? {
        return getPrefs(context).getString(key, defaultValue)
    }

    fun putBoolean(context: Context, key: String, value: Boolean) {
        getPrefs(context).edit().putBoolean(key, value).commit()
    }

    fun getBoolean(context: Context, key: String, defaultValue: Boolean): Boolean {
        return getPrefs(context).getBoolean(key, defaultValue)
    }

    /**
     * RateDialog sets this key to true on rating, not-now or cancel, and reads it in
     * shouldShowDialog.
     */
    fun getRateOkKey(): String {
        return RATE_OK_KEY
    }
}
