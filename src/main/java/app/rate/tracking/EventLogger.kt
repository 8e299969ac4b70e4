/*
 * Gives the rate code an entry point for init, named events, shown and closed; each method body is
 * empty.
 */
package app.rate.tracking

import android.content.Context

object EventLogger {

    fun init(context: Context) {
    }

    fun logEvent(context: Context, event: String) {
    }

    fun logShown(context: Context) {
    }

    fun logClosed(context: Context) {
    }
}
