package io.flutter.plugin.platform

import android.view.View
import io.flutter.view.h_2

/** What the accessibility bridge asks of the platform views. */
interface l_2 {
    /** Attaches the bridge. */
    fun e(bridge: h_2)

    /** Whether the view is shown through a virtual display. */
    fun i(viewId: Int): Boolean

    /** The view with this id, or null. */
    fun n(viewId: Int): View?

    /** Detaches the bridge. */
    fun p()
}

/** Holds the accessibility bridge [a] for a platform views controller. */
class AccessibilityEvents {
    @JvmField
    var a: h_2? = null
}
