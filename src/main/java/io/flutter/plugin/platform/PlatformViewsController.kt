package io.flutter.plugin.platform

import android.view.View
import channels.PlatformViewsHandler

/**
 * The first platform views controller: [channelHandler] answers its channel through the host's
 * [handler]; [synchronizeToNativeViewHierarchy] says whether views sync to the native view hierarchy.
 */
class PlatformViewsController(handler: PlatformViewsHandler) {
    /**
     * Takes this before the fields below are set; ChannelHandler only stores it.
     */
    @JvmField
    val channelHandler = ChannelHandler(this, handler)

    @JvmField
    val accessibilityEventsDelegate = AccessibilityEventsDelegate()

    /**
     * Starts true; nothing in this class changes it.
     */
    @JvmField
    var synchronizeToNativeViewHierarchy = true

    /** The views the host created, by id. */
    @JvmField
    val views = HashMap<Int, View>()

    // No view of this host is shown through a virtual display.
    fun usesVirtualDisplay(viewId: Int) = false

    /**
     * Null for an id the host never added.
     */
    fun getPlatformViewById(viewId: Int): View? = views[viewId]

    fun detachAccessibilityBridge() {
        accessibilityEventsDelegate.accessibilityBridge = null
    }

    /** The channel handler of [controller]. */
    class ChannelHandler(@JvmField val controller: Any, handler: PlatformViewsHandler) : PlatformViewsHandler by handler
}
