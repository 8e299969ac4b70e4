/*
 * Starts the rate feature by handing the context to EventLogger.init.
 */
package app.rate

import android.content.Context
import app.rate.tracking.EventLogger

object RateLauncher {

    fun start(context: Context) {
        EventLogger.init(context)
    }
}
