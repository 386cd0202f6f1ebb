/*
 * Starts a service in the foreground through the given context.
 */
package compat

import android.content.Context
import android.content.Intent

object ServiceLauncher {
    fun startForeground(context: Context, intent: Intent) {
        // The started service must call startForeground soon after, or the system stops it.
        context.startForegroundService(intent)
    }
}
