package handlers

import android.content.Context
import android.app.NotificationManager
import app.plugin.channel.PlatformChannelPlugin

/** Lazy initializers for a plugin; kind 2 gives the service's NotificationManager. */
class LazyInit(@JvmField val kind: Int, @JvmField val plugin: PlatformChannelPlugin) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        // primary must be a Context here; every other kind gives null.
        2 -> (plugin.primary as Context).getSystemService(NotificationManager::class.java)
        else -> null
    }
}
