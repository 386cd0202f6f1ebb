package channels

import keyboard.ReplyAdapter
import messaging.MessageChannel

/** What the platform views channels ask of the host's views. */
interface PlatformViewsHandler {
    /**
     * The caller answers success(null) as soon as this returns.
     */
    fun createForPlatformViewLayer(request: PlatformViewRequest)

    /** Returns the id of the texture the view draws into. */
    fun createForTextureLayer(request: PlatformViewRequest): Long

    /**
     * dispose, offset, setDirection and clearFocus all address a view by its id.
     */
    fun dispose(viewId: Int)

    /** Completes [reply] once the view has its new size. */
    fun resize(request: ResizeRequest, reply: ReplyAdapter)

    fun offset(viewId: Int, top: Double, left: Double)

    fun onTouch(touch: TouchEvent)

    fun setDirection(viewId: Int, direction: Int)

    fun clearFocus(viewId: Int)

    fun setHierarchySync(enabled: Boolean)
}

/**
 * Sizes are doubles as decoded; a size missing from the call arrives as 0.0.
 */
class PlatformViewRequest(
    @JvmField val viewId: Int,
    @JvmField val viewType: String,
    @JvmField val width: Double,
    @JvmField val height: Double,
    @JvmField val direction: Int
)

class ResizeRequest(@JvmField val viewId: Int, @JvmField val width: Double, @JvmField val height: Double)

/**
 * Only the view id is taken from the touch arguments.
 */
class TouchEvent(@JvmField val viewId: Int)

/** Brightness values are 0 (not given), 1 light, 2 dark; other nulls mean "leave as is". */
class SystemChromeStyle(
    @JvmField val statusBarColor: Int?,
    @JvmField val statusBarIconBrightness: Int,
    @JvmField val statusBarContrastEnforced: Boolean?,
    @JvmField val navigationBarColor: Int?,
    @JvmField val navigationBarIconBrightness: Int,
    @JvmField val navigationBarDividerColor: Int?,
    @JvmField val navigationBarContrastEnforced: Boolean?
)

enum class SystemUiOverlay(@JvmField val encodedName: String) {
    /**
     * Only TOP_OVERLAYS clears the top bar's flags; any other overlay clears the bottom's.
     */
    TOP_OVERLAYS("SystemUiOverlay.top"),
    BOTTOM_OVERLAYS("SystemUiOverlay.bottom")
}

/** A settings message sent to the Dart side and waiting for its reply. */
class ConfigurationEntry(@JvmField val generation: Int)

/** flutter/keyevent: key events go out on [channel], a JSON message channel. */
class KeyEventChannel(@JvmField val channel: MessageChannel)
