package io.flutter.plugin.platform

import android.view.View
import io.flutter.view.AccessibilityBridge

/** What the accessibility bridge asks of the platform views. */
interface PlatformViewsAccessibilityDelegate {
    /**
     * The bridge stays held until detachAccessibilityBridge clears it.
     */
    fun attachAccessibilityBridge(bridge: AccessibilityBridge)

    /** Whether the view is shown through a virtual display. */
    fun usesVirtualDisplay(viewId: Int): Boolean

    /** The view with this id, or null. */
    fun getPlatformViewById(viewId: Int): View?

    fun detachAccessibilityBridge()
}

/** Holds the accessibility bridge for a platform views controller. */
class AccessibilityEventsDelegate {
    /**
     * Null until a bridge is attached, and again after detaching.
     */
    @JvmField
    var accessibilityBridge: AccessibilityBridge? = null
}
