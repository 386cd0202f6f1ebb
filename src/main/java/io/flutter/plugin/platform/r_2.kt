package io.flutter.plugin.platform

import android.view.View
import channels.PlatformViewsHandler

/** The second platform views controller: [s] its channel handler, [k] the accessibility bridge. */
class r_2(@JvmField val s: PlatformViewsHandler) {
    @JvmField
    val k = AccessibilityEvents()

    /** The views the host created, by id. */
    @JvmField
    val views = HashMap<Int, View>()

    fun n(viewId: Int): View? = views[viewId]

    fun p() {
        k.a = null
    }
}
