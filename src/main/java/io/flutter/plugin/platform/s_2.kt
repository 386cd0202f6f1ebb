package io.flutter.plugin.platform

import android.view.View
import channels.PlatformViewsHandler

/**
 * The first platform views controller: [z] answers its channel through the host's [handler], [l]
 * holds the accessibility bridge, [u] says whether views sync to the native view hierarchy.
 */
class s_2(handler: PlatformViewsHandler) {
    @JvmField
    val z = ChannelHandler(this, handler)

    @JvmField
    val l = AccessibilityEvents()

    @JvmField
    var u = true

    /** The views the host created, by id. */
    @JvmField
    val views = HashMap<Int, View>()

    // No view of this host is shown through a virtual display.
    fun i(viewId: Int) = false

    fun n(viewId: Int): View? = views[viewId]

    fun p() {
        l.a = null
    }

    /** The controller's channel handler; [e] is the controller it belongs to. */
    class ChannelHandler(@JvmField val e: Any, handler: PlatformViewsHandler) : PlatformViewsHandler by handler
}
