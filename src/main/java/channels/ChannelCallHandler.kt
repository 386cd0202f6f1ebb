package channels

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.view.Window
import app.plugin.channel.PlatformChannelPlugin
import keyboard.ReplyAdapter
import messaging.CallHandler
import messaging.CallResult
import messaging.ChannelCall
import org.json.JSONArray
import org.json.JSONObject

/**
 * Decodes the calls of one Flutter system channel for [plugin], the channel's holder; [kind] is the
 * channel: 1 localization, 3 platform, 4 platform_views, 5 platform_views_2, 6 processtext,
 * 11 textinput. Calls nothing here handles are answered notImplemented.
 */
class ChannelCallHandler(private val kind: Int, private val plugin: PlatformChannelPlugin) : CallHandler {
    /**
     * Kinds 1 and 11 have no branch here and are answered notImplemented.
     */
    override fun onMethodCall(call: ChannelCall, result: CallResult) {
        when (kind) {
            3 -> try {
                // The host hands the activity in as the platform channel's secondary.
                if (platform(plugin.secondary as Activity, call)) result.success(null) else result.notImplemented()
            } catch (e: Exception) {
                // Unknown names (NoSuchFieldException) and malformed JSON are answered, not thrown.
                result.error("error", e.message, null)
            }
            // Both platform views channels share one decoder; kind only changes how create picks a
            // layer.
            4, 5 -> platformViews(call, result)
            // Only queryTextActions is handled; the list is built fresh on every call.
            6 -> if (call.method == "ProcessText.queryTextActions") result.success(textActions()) else result.notImplemented()
            else -> result.notImplemented()
        }
    }

    private fun platform(activity: Activity, call: ChannelCall): Boolean {
        val args = call.arguments
        val decor = activity.window.decorView
        when (call.method) {
            "SystemChrome.setPreferredOrientations" ->
                activity.requestedOrientation = PlatformChannelPlugin.decodeOrientations(plugin, args as JSONArray)
            "SystemChrome.setEnabledSystemUIOverlays" -> {
                // Both bars start hidden (sticky immersive); each listed overlay is shown again.
                var flags = 0x1706
                // E.g. both overlays listed leaves 0x1500; an empty list keeps 0x1706.
                for (overlay in PlatformChannelPlugin.decodeOverlays(plugin, args as JSONArray)) {
                    // Only TOP_OVERLAYS clears 0x4; a repeated overlay changes nothing, as
                    // clearing twice equals once.
                    flags = flags and (if (overlay == SystemUiOverlay.TOP_OVERLAYS) 0x4 else 0x202).inv()
                }
                decor.systemUiVisibility = flags
            }
            // leanBack, immersive, immersiveSticky hide both bars; edgeToEdge only lays out behind them.
            "SystemChrome.setEnabledSystemUIMode" -> decor.systemUiVisibility =
                when (PlatformChannelPlugin.decodeSystemUiMode(plugin, args as String)) {
                    1 -> 0x706
                    2 -> 0xF06
                    // The same value setEnabledSystemUIOverlays starts from, so both hide the bars
                    // alike.
                    3 -> 0x1706
                    else -> 0x700
                }
            "SystemChrome.setSystemUIOverlayStyle" ->
                applyStyle(activity.window, PlatformChannelPlugin.decodeSystemChromeStyle(plugin, args as JSONObject))
            else -> return false
        }
        // True only for the four handled names; the caller turns false into notImplemented.
        return true
    }

    /**
     * Setters gated at API 28 and 29 are skipped on older devices, so those fields are ignored
     * there.
     */
    private fun applyStyle(window: Window, style: SystemChromeStyle) {
        style.statusBarColor?.let { window.statusBarColor = it }
        style.navigationBarColor?.let { window.navigationBarColor = it }
        if (Build.VERSION.SDK_INT >= 28) style.navigationBarDividerColor?.let { window.navigationBarDividerColor = it }
        if (Build.VERSION.SDK_INT >= 29) {
            style.statusBarContrastEnforced?.let { window.isStatusBarContrastEnforced = it }
            style.navigationBarContrastEnforced?.let { window.isNavigationBarContrastEnforced = it }
        }
        // Dark icons (2) set the bar's light flag, light icons (1) clear it.
        var flags = window.decorView.systemUiVisibility
        // Visibility is read once and written once, after both bars' bits change; other bits are
        // kept.
        flags = lightBar(flags, style.statusBarIconBrightness, 0x2000)
        window.decorView.systemUiVisibility = lightBar(flags, style.navigationBarIconBrightness, 0x10)
    }

    /**
     * Brightness 0 or any unknown value leaves flags as is; e.g. 0x2010 with 1 and 0x2000 gives
     * 0x10.
     */
    private fun lightBar(flags: Int, brightness: Int, bit: Int) = when (brightness) {
        1 -> flags and bit.inv()
        2 -> flags or bit
        else -> flags
    }

    private fun platformViews(call: ChannelCall, result: CallResult) {
        // The host hands its PlatformViewsHandler in as the channel's secondary.
        val views = plugin.secondary as PlatformViewsHandler
        val args = call.arguments
        // Lambdas, so only branches that need an argument read it; a missing id makes the Int cast
        // throw.
        val id = { call.argument("id") as Int }
        // A missing size reads as 0.0; any Number is taken, e.g. an Int 300 becomes 300.0.
        val size = { key: String -> (call.argument(key) as Number?)?.toDouble() ?: 0.0 }
        when (call.method) {
            "create" -> {
                val request = PlatformViewRequest(id(), call.argument("viewType") as String, size("width"),
                    size("height"), call.argument("direction") as Int)
                // platform_views_2 and hybrid requests get their own layer; others draw into a texture.
                if (kind == 5 || call.argument("hybrid") == true) {
                    views.createForPlatformViewLayer(request)
                } else {
                    // Texture creation answers with the texture id, so the shared success(null)
                    // must be skipped.
                    result.success(views.createForTextureLayer(request))
                    return
                }
            }
            "dispose" -> views.dispose(id())
            "resize" -> {
                val request = ResizeRequest(id(), size("width"), size("height"))
                // Answered only when the handler completes the reply, and with the requested size.
                views.resize(request, ReplyAdapter {
                    result.success(mapOf("width" to request.width, "height" to request.height))
                })
                // Returning here keeps the trailing success(null) from answering a second time.
                return
            }
            "offset" -> views.offset(id(), size("top"), size("left"))
            "touch" -> views.onTouch(TouchEvent((args as List<*>)[0] as Int))
            "setDirection" -> views.setDirection(id(), call.argument("direction") as Int)
            "clearFocus" -> views.clearFocus(args as Int)
            "synchronizeToNativeViewHierarchy" -> views.setHierarchySync(args as Boolean)
            else -> {
                result.notImplemented()
                return
            }
        }
        // Every other handled method is acknowledged with null once its handler call returns.
        result.success(null)
    }

    /** Activities that offer a text action, by class name, with their labels. */
    private fun textActions(): Map<String, String> {
        val packageManager = plugin.primary as PackageManager
        val intent = Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
        // Activities sharing a class name collapse into one entry, keeping the last label.
        return packageManager.queryIntentActivities(intent, 0)
            .associate { it.activityInfo.name to it.loadLabel(packageManager).toString() }
    }
}
