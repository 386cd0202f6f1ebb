package io.flutter.plugin.platform

import android.view.View
import channels.PlatformViewsHandler

/** The second platform views controller, answering its channel through the host's [channelHandler]. */
class PlatformViewsController2(@JvmField val channelHandler: PlatformViewsHandler) {
    @JvmField
    val accessibilityEventsDelegate = AccessibilityEventsDelegate()

    /** The views the host created, by id. */
    @JvmField
    val views = HashMap<Int, View>()

    /**
     * Null for an id the host never added; the host's handler is used here without a
     * ChannelHandler around it.
     */
    fun getPlatformViewById(viewId: Int): View? = views[viewId]

    fun detachAccessibilityBridge() {
        accessibilityEventsDelegate.accessibilityBridge = null
    }
}
