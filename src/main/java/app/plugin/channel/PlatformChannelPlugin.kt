package app.plugin.channel

import actionmode.ActionModeCallback
import actionmode.ModeHandle
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.util.Log
import android.util.LongSparseArray
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat

import channels.ChannelCallHandler
import channels.ConfigurationEntry
import channels.KeyEventChannel
import channels.PlatformViewRequest
import channels.PlatformViewsHandler
import channels.ResizeRequest
import channels.ResultReply
import channels.SystemChromeStyle
import channels.SystemUiOverlay
import channels.TouchEvent
import collect.StopSink

import com.telderio.core.android.Android
import com.quabevex.app.vpn.TelderioVpnService

import compat.ActionModeListener
import compat.ActivityDelegate
import compat.FadeEndListener
import compat.ServiceLauncher
import emoji.EmojiRasterizer
import emoji.GlyphSpan
import emoji.ProcessCallback
import emoji.WatchedSpannable
import emojiedit.EditableFactory
import emojiedit.EmojiTextWatcher
import enums.Ordinals
import flow.ForwardingSink
import flow.Sink
import flow.Stream
import flowinternal.AbortSignal
import flowinternal.CheckedSink
import fonts.TypefaceFailedTask
import fonts.TypefaceReadyTask
import fonts.TypefaceResult
import handlers.LazyInit
import handlers.NativeCallTask
import handlers.SlotCallback
import handlers.StopPredicate
import handlers.ValueTransform
import io.flutter.plugin.platform.PlatformViewsAccessibilityDelegate
import io.flutter.plugin.platform.PlatformViewsController
import io.flutter.plugin.platform.PlatformViewsController2
import io.flutter.view.AccessibilityBridge

import java.io.File
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.PriorityQueue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.locks.ReentrantLock

import keyboard.CharacterCombiner
import keyboard.EmbedderResponder
import keyboard.HandwritingCompat
import keyboard.KeyResponder
import keyboard.KeyboardHub
import keyboard.MotionEventId
import keyboard.ReplyAdapter
import keyboard.ResponseCallback
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import messaging.BinaryHandler
import messaging.CallChannel
import messaging.CallHandler
import messaging.CallResult
import messaging.ChannelCall
import messaging.JsonCallCodec
import messaging.MessageChannel
import messaging.PayloadCodec
import messaging.PayloadHandler
import messaging.ReplyHandler
import messaging.StandardCallCodec

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import refs.ValueRef
import sources.DataSource
import support.Helpers
import support.Slot
import transport.BinaryReply
import transport.MessageBus
import work.TaskStore
import work.TokenRegistry

/**
 * Multi-purpose handler; [kind] selects which role an instance plays and
 * [primary] / [secondary] hold the objects that role works with.
 */
class PlatformChannelPlugin : KeyResponder, PlatformViewsAccessibilityDelegate, PlatformViewsHandler,
    ActionModeCallback, CallHandler, BinaryHandler, ReplyHandler, TokenRegistry, Stream, ProcessCallback {

    /**
     * Fixed at construction. It selects the branch taken in onMethodCall, collectInto, reply and
     * onMessage, and decides what primary and secondary hold.
     */
    @JvmField
    val kind: Int

    @JvmField
    var primary: Any? = null

    @JvmField
    var secondary: Any? = null

    constructor(kind: Int, marker: Boolean) {
        this.kind = kind
    }

    constructor(primary: Any?, kind: Int, secondary: Any?) {
        this.kind = kind
        this.primary = primary
        this.secondary = secondary
    }

    constructor(secondary: Any?, primary: Any?, kind: Int, marker: Boolean) {
        this.kind = kind
        this.secondary = secondary
        this.primary = primary
    }

    constructor(service: TelderioVpnService) {
        kind = 28
        primary = service
        val init = LazyInit(2, this)
        secondary = lazy(init)
    }

    constructor(context: Context, channel: CallChannel) {
        kind = 27
        primary = context
        val io = Dispatchers.IO
        val supervisor = SupervisorJob()
        // Native calls for this kind are launched on this scope, built from the IO scheduler and
        // the supervisor handle.
        secondary = CoroutineScope(io + supervisor)
    }

    constructor(source: DataSource, slot: Slot) {
        kind = 20
        primary = source
        secondary = slot
        slot.value = SlotCallback(3, this)
    }

    constructor(channel: KeyEventChannel) {
        kind = 1
        secondary = CharacterCombiner()
        primary = channel
    }

    constructor(slot: Slot) {
        kind = 7
        secondary = slot
        primary = HashMap<Any?, Any?>()
    }

    constructor(view: View, inputMethodManager: InputMethodManager, slot: Slot) {
        kind = 4
        // Auto handwriting is disabled only on API 33 and above, before the view is stored.
        if (Build.VERSION.SDK_INT >= 33) {
            HandwritingCompat.disableAutoHandwriting(view)
        }
        secondary = view
        primary = inputMethodManager
        slot.value = this
    }

    constructor(store: TaskStore) {
        kind = 19
        // Kind 18 pairs a ReentrantLock with an insertion-ordered map.
        val registry = PlatformChannelPlugin(18)
        primary = store
        secondary = registry
    }

    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            18 -> {
                primary = ReentrantLock()
                secondary = LinkedHashMap<Any?, Any?>()
            }
            else -> {
                // Every other kind gets a motion-event store keyed by id and a min-heap of pending
                // ids, both used by popMotionEvent.
                primary = LongSparseArray<MotionEvent>()
                secondary = PriorityQueue<Long>()
            }
        }
    }

    constructor(bus: MessageBus, kind: Int) {
        this.kind = kind
        when (kind) {
            9 -> {
                val handler = ChannelCallHandler(3, this)
                // The channel names and codecs must match the Dart side exactly. platform and
                // textinput use JSON; both platform_views channels use the standard codec.
                val channel = CallChannel(bus, "flutter/platform", JsonCallCodec.INSTANCE)
                primary = channel
                channel.setHandler(handler)
            }
            10 -> {
                val handler = ChannelCallHandler(5, this)
                val channel = CallChannel(bus, "flutter/platform_views_2", StandardCallCodec.INSTANCE)
                primary = channel
                channel.setHandler(handler)
            }
            11 -> {
                val handler = ChannelCallHandler(4, this)
                val channel = CallChannel(bus, "flutter/platform_views", StandardCallCodec.INSTANCE)
                primary = channel
                channel.setHandler(handler)
            }
            14 -> {
                val handler = ChannelCallHandler(11, this)
                val channel = CallChannel(bus, "flutter/textinput", JsonCallCodec.INSTANCE)
                primary = channel
                channel.setHandler(handler)
            }
            else -> {
                // Every kind not listed above binds the localization channel.
                val handler = ChannelCallHandler(1, this)
                val channel = CallChannel(bus, "flutter/localization", JsonCallCodec.INSTANCE)
                primary = channel
                channel.setHandler(handler)
            }
        }
    }

    constructor(bus: MessageBus, packageManager: PackageManager) {
        kind = 12
        val handler = ChannelCallHandler(6, this)
        primary = packageManager
        CallChannel(bus, "flutter/processtext", StandardCallCodec.INSTANCE).setHandler(handler)
    }

    constructor(callback: BoundsCallback) {
        kind = 0
        primary = callback
        val flags = BoundFlags()
        // Starts with no flags; findViewWithinBounds sets them before each check.
        flags.flags = 0
        secondary = flags
    }

    constructor(editText: EditText) {
        kind = 25
        primary = editText
        val watcher = EmojiTextWatcher(editText)
        secondary = watcher
        editText.addTextChangedListener(watcher)
        // Double-checked creation keeps the factory process-wide. The second null check stops two
        // threads that both passed the first one from creating two factories.
        if (EditableFactory.instance == null) {
            val lock = EditableFactory.LOCK
            synchronized(lock) {
                if (EditableFactory.instance == null) {
                    val factory = EditableFactory()
                    try {
                        // Passing false loads the class without running its static initialiser. A
                        // failed lookup leaves watcherClass unset and the factory is still
                        // installed.
                        EditableFactory.watcherClass = Class.forName(
                            "android.text.DynamicLayout\$ChangeWatcher", false,
                            EditableFactory::class.java.classLoader
                        )
                    } catch (ignored: Throwable) {
                        // The watcher class is optional; the factory works without it.
                    }
                    EditableFactory.instance = factory
                }
            }
        }
        editText.setEditableFactory(EditableFactory.instance)
    }

    companion object {
        @JvmField
        var instance: PlatformChannelPlugin? = null

        @JvmField
        var sharedHub: KeyboardHub? = null

        @JvmStatic
        @Throws(JSONException::class)
        fun decodeSystemChromeStyle(plugin: PlatformChannelPlugin?, json: JSONObject): SystemChromeStyle {
            // With org.json, isNull is true both for a missing key and for an explicit null.
            // Either way colours and contrast flags become null and brightness becomes 0. A
            // present but non-numeric colour makes getInt throw JSONException.
            val statusBarColor = if (!json.isNull("statusBarColor")) json.getInt("statusBarColor") else null
            val statusBarIconBrightness = if (!json.isNull("statusBarIconBrightness"))
                Helpers.brightnessOf(json.getString("statusBarIconBrightness")) else 0
            val statusBarContrastEnforced = if (!json.isNull("systemStatusBarContrastEnforced"))
                json.getBoolean("systemStatusBarContrastEnforced") else null
            val navigationBarColor = if (!json.isNull("systemNavigationBarColor"))
                json.getInt("systemNavigationBarColor") else null
            val navigationBarIconBrightness = if (!json.isNull("systemNavigationBarIconBrightness"))
                Helpers.brightnessOf(json.getString("systemNavigationBarIconBrightness")) else 0
            val navigationBarDividerColor = if (!json.isNull("systemNavigationBarDividerColor"))
                json.getInt("systemNavigationBarDividerColor") else null
            val navigationBarContrastEnforced = if (!json.isNull("systemNavigationBarContrastEnforced"))
                json.getBoolean("systemNavigationBarContrastEnforced") else null
            return SystemChromeStyle(
                statusBarColor, statusBarIconBrightness, statusBarContrastEnforced,
                navigationBarColor, navigationBarIconBrightness, navigationBarDividerColor,
                navigationBarContrastEnforced
            )
        }

        /** Runs a call from the Dart side against the native core and returns its JSON reply. */
        @JvmStatic
        fun dispatchNativeCall(plugin: PlatformChannelPlugin, call: ChannelCall): String {
            val method = call.method
            // A null method name falls through to the same MissingMethodError as an unknown one.
            if (method != null) {
                when (method) {
                    "notifyMarkRead" -> {
                        // Every argument reaches the native core as a string. A missing argument
                        // takes the default after ?:. An argument of another runtime type fails
                        // the cast with ClassCastException.
                        val id = (call.argument("id") as Number?)?.toLong()
                        return Android.notifyMarkRead((id ?: 0L).toString())
                    }
                    "boostStop" -> return Android.boostStop()
                    "authGetEmailDomains" -> return Android.authGetEmailDomains()
                    "serviceList" -> return Android.serviceList()
                    "proxyStart" -> {
                        val nodeId = call.argument("nodeId") as String?
                        return Android.proxyStart(nodeId ?: "")
                    }
                    "routeRemovePreference" -> {
                        val appId = call.argument("appId") as Int?
                        return Android.routeRemovePreference((appId ?: 0).toString())
                    }
                    "productList" -> {
                        val skus = call.argument("skus") as String?
                        return Android.productList(skus ?: "")
                    }
                    "proxySwitchNode" -> {
                        val nodeId = call.argument("nodeId") as String?
                        return Android.proxySwitchNode(nodeId ?: "")
                    }
                    "vpnConnect" -> return handleVpnConnect(plugin, call)
                    "notifyList" -> {
                        // Missing paging arguments default to page 1, size 10 here and for
                        // orderList. The affiliate lists use size 20.
                        val page = call.argument("page") as Int?
                        val pageText = (page ?: 1).toString()
                        val pageSize = call.argument("pageSize") as Int?
                        return Android.notifyList(pageText, (pageSize ?: 10).toString())
                    }
                    "affiliateGetStats" -> return Android.affiliateGetStats()
                    "authRegister" -> {
                        val email = call.argument("email") as String? ?: ""
                        val password = call.argument("password") as String? ?: ""
                        val code = call.argument("code") as String? ?: ""
                        val inviteCode = call.argument("inviteCode") as String?
                        return Android.authRegister(email, password, code, inviteCode ?: "")
                    }
                    "boostStartNode" -> {
                        val nodeId = call.argument("nodeId") as String? ?: ""
                        val protocol = call.argument("protocol") as String?
                        return Android.boostStartNode(nodeId, protocol ?: "quabevex")
                    }
                    "userGetSubscription" -> return Android.userGetSubscription()
                    "serviceCreateRenewOrder" -> {
                        val list = call.argument("serviceIds") as List<*>?
                        val serviceIds = list?.let { JSONArray(it).toString() } ?: "[]"
                        val period = call.argument("period") as String?
                        return Android.serviceCreateRenewOrder(serviceIds, period ?: "")
                    }
                    "configGet" -> return Android.configGet()
                    "configSet" -> {
                        val key = call.argument("key") as String? ?: ""
                        val value = call.argument("value") as String?
                        return Android.configSet(key, value ?: "")
                    }
                    "tun2socksStart" -> {
                        val tunFd = call.argument("tunFd") as Int?
                        val fd = (tunFd ?: -1).toLong()
                        val socksAddr = call.argument("socksAddr") as String? ?: ""
                        val mtuValue = call.argument("mtu") as Int?
                        val mtu = (mtuValue ?: 1500).toLong()
                        val logLevel = call.argument("logLevel") as String?
                        return Android.tun2SocksStart(fd, socksAddr, mtu, logLevel ?: "warning")
                    }
                    "vpnDisconnect" -> return handleVpnDisconnect(plugin)
                    "proxyStop" -> return Android.proxyStop()
                    "orderList" -> {
                        val page = call.argument("page") as Int?
                        val pageText = (page ?: 1).toString()
                        val pageSize = call.argument("pageSize") as Int?
                        return Android.orderList(pageText, (pageSize ?: 10).toString())
                    }
                    "downloadResources" -> return Android.downloadResources()
                    "boostIsActive" -> return Android.boostIsActive()
                    "authForgotPassword" -> {
                        val email = call.argument("email") as String? ?: ""
                        val token = call.argument("turnstileToken") as String?
                        return Android.authForgotPassword(email, token ?: "")
                    }
                    "serviceCalculateUpgrade" -> {
                        val serviceId = call.argument("serviceId") as Int?
                        val serviceIdText = (serviceId ?: 0).toString()
                        val targetTier = call.argument("targetTier") as String?
                        return Android.serviceCalculateUpgrade(serviceIdText, targetTier ?: "")
                    }
                    "authChangePassword" -> {
                        val oldPassword = call.argument("oldPassword") as String? ?: ""
                        val newPassword = call.argument("newPassword") as String?
                        return Android.authChangePassword(oldPassword, newPassword ?: "")
                    }
                    "boostTriggerHeartbeat" -> return Android.boostTriggerHeartbeat()
                    "affiliateWithdraw" -> {
                        val amount = (call.argument("amount") as Number?)?.toLong()
                        val amountText = (amount ?: 0L).toString()
                        val walletAddress = call.argument("walletAddress") as String?
                        return Android.affiliateWithdraw(amountText, walletAddress ?: "")
                    }
                    "routeUpdatePreference" -> {
                        val appId = call.argument("appId") as Int?
                        val appIdText = (appId ?: 0).toString()
                        // toString keeps a Boolean as "true" or "false". A missing value becomes
                        // an empty string, not "false".
                        val enabled = if (call.argument("enabled") != null) call.argument("enabled").toString() else ""
                        val regionId = call.argument("regionId") as String?
                        return Android.routeUpdatePreference(appIdText, enabled, regionId ?: "")
                    }
                    "routeBatchUpdatePreferences" -> {
                        val preferences = call.argument("preferencesJson") as String?
                        return Android.routeBatchUpdatePreferences(preferences ?: "[]")
                    }
                    "tun2socksStop" -> return Android.tun2SocksStop()
                    "affiliateCalculateWithdraw" -> {
                        val amount = (call.argument("amount") as Number?)?.toLong()
                        return Android.affiliateCalculateWithdraw((amount ?: 0L).toString())
                    }
                    "routeGetRegions" -> return Android.routeGetRegions()
                    "routeGetApps" -> return Android.routeGetApps()
                    "authSendCode" -> {
                        val email = call.argument("email") as String? ?: ""
                        val codeType = call.argument("codeType") as String? ?: ""
                        val token = call.argument("turnstileToken") as String?
                        return Android.authSendCode(email, codeType, token ?: "")
                    }
                    "affiliateResetInviteCode" -> return Android.affiliateResetInviteCode()
                    "affiliateGetWithdrawals" -> {
                        val page = call.argument("page") as Int?
                        val pageText = (page ?: 1).toString()
                        val pageSize = call.argument("pageSize") as Int?
                        return Android.affiliateGetWithdrawals(pageText, (pageSize ?: 20).toString())
                    }
                    "installApk" -> return handleInstallApk(plugin, call)
                    "userGetSettings" -> return Android.userGetSettings()
                    "orderCreate" -> {
                        val items = call.argument("itemsJson") as String?
                        return Android.orderCreate(items ?: "[]")
                    }
                    "orderPay" -> {
                        val tradeNum = call.argument("tradeNum") as String? ?: ""
                        val payMethod = call.argument("method") as String? ?: ""
                        val chain = call.argument("chain") as String?
                        return Android.orderPay(tradeNum, payMethod, chain ?: "")
                    }
                    "vpnGetStatus" -> return handleVpnGetStatus()
                    "boostHeartbeat" -> return Android.boostHeartbeat()
                    "authResetPassword" -> {
                        val email = call.argument("email") as String? ?: ""
                        val code = call.argument("code") as String? ?: ""
                        val password = call.argument("password") as String?
                        return Android.authResetPassword(email, code, password ?: "")
                    }
                    "serviceCreateUpgradeOrder" -> {
                        val serviceId = call.argument("serviceId") as Int?
                        val serviceIdText = (serviceId ?: 0).toString()
                        val targetTier = call.argument("targetTier") as String?
                        return Android.serviceCreateUpgradeOrder(serviceIdText, targetTier ?: "")
                    }
                    "affiliateGetCommissions" -> {
                        val page = call.argument("page") as Int?
                        val pageText = (page ?: 1).toString()
                        val pageSize = call.argument("pageSize") as Int?
                        return Android.affiliateGetCommissions(pageText, (pageSize ?: 20).toString())
                    }
                    "getVersion" -> return Android.getVersion()
                    "getBoostNodes" -> return Android.getBoostNodes()
                    "authLogin" -> {
                        val email = call.argument("email") as String? ?: ""
                        val password = call.argument("password") as String?
                        return Android.authLogin(email, password ?: "")
                    }
                    "affiliateGetInviteCode" -> return Android.affiliateGetInviteCode()
                    "authGetToken" -> return Android.authGetToken()
                    "orderStatus" -> {
                        val tradeNum = call.argument("tradeNum") as String?
                        return Android.orderStatus(tradeNum ?: "")
                    }
                    "userUpdateSettings" -> {
                        val settings = call.argument("settingsJson") as String?
                        return Android.userUpdateSettings(settings ?: "{}")
                    }
                    "proxyGetNodes" -> {
                        val forceRefresh = call.argument("forceRefresh") as Boolean?
                        return Android.proxyGetNodes((forceRefresh ?: false).toString())
                    }
                    "proxyGetState" -> return Android.proxyGetState()
                    "proxyGetStats" -> return Android.proxyGetStats()
                    "boostStart" -> return Android.boostStart()
                    "authLogout" -> return Android.authLogout()
                    "vpnPrepare" -> return handleVpnPrepare(plugin)
                    "notifyMarkAllRead" -> return Android.notifyMarkAllRead()
                    else -> {
                    }
                }
            }
            val message = "Method " + call.method + " not implemented"
            throw NotImplementedError(message)
        }

        @JvmStatic
        fun buildEditingState(
            text: String,
            selectionBase: Int,
            selectionExtent: Int,
            composingBase: Int,
            composingExtent: Int
        ): HashMap<String, Any> {
            // Keys follow the editing-state shape for text input; selection and composing offsets
            // are passed through unchecked.
            val map = HashMap<String, Any>()
            map["text"] = text
            map["selectionBase"] = selectionBase
            map["selectionExtent"] = selectionExtent
            map["composingBase"] = composingBase
            map["composingExtent"] = composingExtent
            return map
        }

        /** Turns a list of device orientation names into a screen orientation value, or -1 for none. */
        @JvmStatic
        fun decodeOrientations(plugin: PlatformChannelPlugin?, array: JSONArray): Int {
            var orientationBits = 0
            var firstBits = 0
            var index = 0
            outer@ while (index < array.length()) {
                val value = array.getString(index)
                for (candidate in Ordinals.values(4)) {
                    val name = when (candidate) {
                        1 -> "DeviceOrientation.portraitUp"
                        2 -> "DeviceOrientation.portraitDown"
                        3 -> "DeviceOrientation.landscapeLeft"
                        4 -> "DeviceOrientation.landscapeRight"
                        else -> throw NullPointerException()
                    }
                    if (name == value) {
                        when (Ordinals.ordinal(candidate)) {
                            // Bit values are portraitUp 1, landscapeLeft 2, portraitDown 4,
                            // landscapeRight 8. Repeated names OR in the same bit, so duplicates
                            // are harmless.
                            0 -> orientationBits = orientationBits or 1
                            1 -> orientationBits = orientationBits or 4
                            2 -> orientationBits = orientationBits or 2
                            3 -> orientationBits = orientationBits or 8
                        }
                        // Captured only on the first match, so firstBits holds the single bit of
                        // the first listed orientation.
                        if (firstBits == 0) {
                            firstBits = orientationBits
                        }
                        index++
                        continue@outer
                    }
                }
                // One unknown name throws and discards everything decoded so far; there is no
                // partial result.
                throw NoSuchFieldException(Helpers.concat("No such DeviceOrientation: ", value))
            }
            if (orientationBits != 0) {
                when (orientationBits) {
                    2 -> return 0
                    // Mixed sets fall back to the first listed orientation. For example,
                    // ["DeviceOrientation.landscapeLeft", "DeviceOrientation.portraitUp"] gives
                    // bits 3 and firstBits 2, so the result is 0. When the first listed one was
                    // portraitUp (firstBits 1), no inner branch matches and the code drops through
                    // to 1.
                    3, 6, 7, 9, 12, 13, 14 -> when (firstBits) {
                        2 -> return 0
                        4 -> return 9
                        8 -> return 8
                    }
                    4 -> return 9
                    5 -> return 12
                    8 -> return 8
                    10 -> return 11
                    11 -> return 2
                    15 -> return 13
                }
                return 1
            }
            // An empty array, or one with no matches, means no constraint and yields -1.
            return -1
        }

        @JvmStatic
        @Throws(NoSuchFieldException::class, JSONException::class)
        fun decodeOverlays(plugin: PlatformChannelPlugin?, array: JSONArray): ArrayList<SystemUiOverlay> {
            val list = ArrayList<SystemUiOverlay>()
            var index = 0
            outer@ while (index < array.length()) {
                val value = array.getString(index)
                for (overlay in SystemUiOverlay.values()) {
                    if (overlay.encodedName == value) {
                        val ordinal = overlay.ordinal
                        // Only the first two overlays are collected. A name that matches any other
                        // overlay is consumed but adds nothing. Duplicate names add duplicate
                        // entries.
                        if (ordinal == 0) {
                            list.add(SystemUiOverlay.TOP_OVERLAYS)
                        } else if (ordinal == 1) {
                            list.add(SystemUiOverlay.BOTTOM_OVERLAYS)
                        }
                        index++
                        continue@outer
                    }
                }
                throw NoSuchFieldException(Helpers.concat("No such SystemUiOverlay: ", value))
            }
            return list
        }

        @JvmStatic
        fun decodeSystemUiMode(plugin: PlatformChannelPlugin?, value: String): Int {
            for (candidate in Ordinals.values(4)) {
                val name = when (candidate) {
                    1 -> "SystemUiMode.leanBack"
                    2 -> "SystemUiMode.immersive"
                    3 -> "SystemUiMode.immersiveSticky"
                    4 -> "SystemUiMode.edgeToEdge"
                    else -> throw NullPointerException()
                }
                if (name == value) {
                    // Maps the four modes to 1..4 in declaration order. Any other string throws
                    // instead of defaulting.
                    return when (Ordinals.ordinal(candidate)) {
                        0 -> 1
                        1 -> 2
                        2 -> 3
                        else -> 4
                    }
                }
            }
            throw NoSuchFieldException(Helpers.concat("No such SystemUiMode: ", value))
        }

        private fun handleInstallApk(plugin: PlatformChannelPlugin, call: ChannelCall): String {
            val filePath = call.argument("filePath") as String? ?: ""
            // Failures here are answered in the same JSON envelope with code -1 rather than
            // thrown, so the Dart side always gets a string.
            if (filePath.length == 0) {
                return "{\"code\":-1,\"message\":\"missing filePath\"}"
            }
            val file = File(filePath)
            if (!file.exists()) {
                return "{\"code\":-1,\"message\":\"file not found\"}"
            }
            val context = plugin.primary as Context
            // The authority must equal the provider declared for this package with the
            // ".fileprovider" suffix. getUriForFile throws IllegalArgumentException for a file
            // outside that provider's configured paths.
            val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The installer reads the APK through the content URI, so it needs the read grant.
                // NEW_TASK is required because primary is a plain Context that may not be an
                // Activity.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            // Reports only that the installer was launched, not that installation succeeded.
            return "{\"code\":0,\"data\":{\"launched\":true}}"
        }

        private fun handleVpnPrepare(plugin: PlatformChannelPlugin): String {
            // A non-null consent intent means the user has not yet approved this app as the VPN.
            // This only reports that fact and does not show the consent screen.
            if (VpnService.prepare(plugin.primary as Context) != null) {
                return "{\"code\":0,\"data\":{\"needPermission\":true}}"
            }
            return "{\"code\":0,\"data\":{\"needPermission\":false}}"
        }

        private fun handleVpnConnect(plugin: PlatformChannelPlugin, call: ChannelCall): String {
            // Defaults apply per key, so a call may override the port alone and keep the loopback
            // address and protocol.
            val socksPort = call.argument("socksPort") as Int? ?: 1080
            val socksAddr = call.argument("socksAddr") as String? ?: "127.0.0.1"
            val protocol = call.argument("protocol") as String? ?: "quabevex"
            val context = plugin.primary as Context
            val intent = Intent(context, TelderioVpnService::class.java).apply {
                action = "com.quabevex.app.vpn.CONNECT"
                putExtra("socks_port", socksPort)
                putExtra("socks_addr", socksAddr)
                putExtra("protocol", protocol)
            }
            // From API 26 a service started from the background must be a foreground start. Older
            // versions use a plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ServiceLauncher.startForeground(context, intent)
            } else {
                context.startService(intent)
            }
            // "started" means the intent was sent; the service may still fail to connect.
            return "{\"code\":0,\"data\":{\"started\":true}}"
        }

        private fun handleVpnDisconnect(plugin: PlatformChannelPlugin): String {
            // The state is cleared before stopping, so a status query during the stop already
            // reports not running, fd -1 and port -1.
            if (TelderioVpnService.running) {
                TelderioVpnService.running = false
                val fd = TelderioVpnService.tunFd
                TelderioVpnService.tunFd = -1
                TelderioVpnService.socksPort = -1
                try {
                    Log.i("TelderioVpnService", "Stopping tun2socks synchronously (fd=$fd)")
                    // Runs synchronously so the tun fd is released before the service receives
                    // DISCONNECT.
                    val stopResult = Android.tun2SocksStop()
                    Log.d("TelderioVpnService", "tun2SocksStop result: $stopResult")

                    // Blocks the calling thread for up to 15 s. A thread still alive afterwards is
                    // only logged, and the reference is cleared anyway.
                    TelderioVpnService.vpnThread?.join(15000L)
                    if (TelderioVpnService.vpnThread?.isAlive == true) {
                        Log.w("TelderioVpnService", "tun2socks thread did not exit within 15s")
                    }
                    TelderioVpnService.vpnThread = null
                    Log.i("TelderioVpnService", "tun2socks thread joined, FD fully released")
                } catch (e: Exception) {
                    Log.e("TelderioVpnService", "tun2SocksStop failed", e)
                }
            }
            // Runs even when the service was not marked running, so a disconnect always reaches
            // the service.
            val context = plugin.primary as Context
            val intent = Intent(context, TelderioVpnService::class.java).apply {
                action = "com.quabevex.app.vpn.DISCONNECT"
            }
            context.startService(intent)
            return "{\"code\":0,\"data\":{\"stopped\":true}}"
        }

        private fun handleVpnGetStatus(): String {
            // After a disconnect this reports running false with tunFd and socksPort both -1.
            val running = TelderioVpnService.running
            val fd = TelderioVpnService.tunFd
            val socksPort = TelderioVpnService.socksPort
            // Values are concatenated without quoting; all three are numbers or booleans, so the
            // result is valid JSON.
            return "{\"code\":0,\"data\":{\"running\":" + running + ",\"tunFd\":" + fd +
                ",\"socksPort\":" + socksPort + "}}"
        }
    }

    /**
     * Walks the children from [fromIndex] towards [toIndex] and returns the first one matching
     * [preferredBoundFlags], else the last one matching [acceptableBoundFlags].
     */
    fun findViewWithinBounds(
        fromIndex: Int,
        toIndex: Int,
        preferredBoundFlags: Int,
        acceptableBoundFlags: Int
    ): View? {
        val flags = secondary as BoundFlags
        val callback = primary as BoundsCallback
        // Orientation 0 measures along x using left/right padding and width; any other value
        // measures along y.
        val parentStart = when (callback.orientation) {
            0 -> callback.layout.leftPadding()
            else -> callback.layout.topPadding()
        }
        val parentSize: Int
        val parentEndPadding: Int
        when (callback.orientation) {
            0 -> {
                val layout = callback.layout
                parentSize = layout.width
                parentEndPadding = layout.rightPadding()
            }
            else -> {
                val layout = callback.layout
                parentSize = layout.height
                parentEndPadding = layout.bottomPadding()
            }
        }
        val parentEnd = parentSize - parentEndPadding
        var index = fromIndex
        // toIndex is exclusive, and the walk runs backwards when toIndex < fromIndex. Equal
        // indices return null without visiting any child.
        val step = if (toIndex > fromIndex) 1 else -1
        var acceptableMatch: View? = null
        while (index != toIndex) {
            val child = callback.layout.childAt(index)
            val childEdgeStart: Int
            val startMargin: Int
            when (callback.orientation) {
                0 -> {
                    val params = child.layoutParams as ChildLayoutParams
                    childEdgeStart = child.left - params.decorInsets.left
                    startMargin = params.leftMargin
                }
                else -> {
                    val params = child.layoutParams as ChildLayoutParams
                    childEdgeStart = child.top - params.decorInsets.top
                    startMargin = params.topMargin
                }
            }
            // A child's extent includes its decor insets and its margins. For example, left 40,
            // inset 4 and margin 6 give a start of 30.
            val childStart = childEdgeStart - startMargin
            val childEdgeEnd: Int
            val endMargin: Int
            when (callback.orientation) {
                0 -> {
                    val params = child.layoutParams as ChildLayoutParams
                    childEdgeEnd = child.right + params.decorInsets.right
                    endMargin = params.rightMargin
                }
                else -> {
                    val params = child.layoutParams as ChildLayoutParams
                    childEdgeEnd = child.bottom + params.decorInsets.bottom
                    endMargin = params.bottomMargin
                }
            }
            val childEnd = childEdgeEnd + endMargin
            // The same BoundFlags object is reused for every child and both checks, so the bounds
            // must be written before each matches() call.
            flags.containerStart = parentStart
            flags.containerEnd = parentEnd
            flags.childStart = childStart
            flags.childEnd = childEnd
            if (preferredBoundFlags != 0) {
                flags.flags = preferredBoundFlags
                if (flags.matches()) {
                    // A preferred match wins immediately. An acceptable match keeps being
                    // overwritten, so the last one seen in walk order is returned.
                    return child
                }
            }
            if (acceptableBoundFlags != 0) {
                flags.flags = acceptableBoundFlags
                if (flags.matches()) {
                    acceptableMatch = child
                }
            }
            index += step
        }
        return acceptableMatch
    }

    fun deliverTypefaceResult(result: TypefaceResult) {
        val handler = secondary as Handler
        val slot = primary as Slot
        val status = result.status
        // Status 0 carries a typeface. Any other status is posted as a failure with that status.
        // Both outcomes are delivered through the handler, not on the calling thread.
        if (status == 0) {
            val typeface = result.typeface
            handler.post(TypefaceReadyTask(slot, 0, typeface))
            return
        }
        handler.post(TypefaceFailedTask(slot, status))
    }

    /** Returns the stored event for [eventId], dropping any older pending events. */
    @Suppress("UNCHECKED_CAST")
    fun popMotionEvent(eventId: MotionEventId): MotionEvent? {
        val target = eventId.id
        val events = primary as LongSparseArray<MotionEvent>
        val pending = secondary as PriorityQueue<Long>
        // Pending ids sit in a min-heap, so every id below the target is dropped from both
        // structures first. For example, with pending {3, 5, 8} and target 5, event 3 is
        // discarded, 5 is polled and returned, and 8 stays queued. An id that was never stored
        // returns null.
        while (!pending.isEmpty() && pending.peek() < target) {
            events.remove(pending.poll())
        }
        if (!pending.isEmpty() && pending.peek() == target) {
            pending.poll()
        }
        val event = events.get(target)
        events.remove(target)
        return event
    }

    /**
     * Stays null when no emoji span was added, so callers can keep the original text.
     */
    override fun result(): Any? {
        return primary as WatchedSpannable?
    }

    override fun onCreateMode(mode: ModeHandle, menu: Menu): Boolean {
        return (primary as ActionModeCallback).onCreateMode(mode, menu)
    }

    override fun setHierarchySync(enabled: Boolean) {
        ((primary as PlatformViewsController).channelHandler.controller as PlatformViewsController).synchronizeToNativeViewHierarchy = enabled
    }

    override fun handleEvent(event: KeyEvent, callback: ResponseCallback) {
        val action = event.action
        // Only down and up are forwarded. Any other action is reported unhandled at once.
        if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) {
            callback.onHandled(false)
            return
        }
        // Runs for both down and up events, so the combiner sees every forwarded key, not only
        // presses.
        val character = (secondary as CharacterCombiner).combine(event.unicodeChar)
        val keyUp = if (action == KeyEvent.ACTION_DOWN) 0 else 1
        val channel = primary as KeyEventChannel
        val reply = ReplyAdapter(callback)
        val messageChannel = channel.channel
        val map = HashMap<String, Any?>()
        map["type"] = if (keyUp != 0) "keyup" else "keydown"
        map["keymap"] = "android"
        map["flags"] = event.flags
        // getUnicodeChar(0) ignores the meta state and gives the unmodified code point alongside
        // the shifted codePoint.
        map["plainCodePoint"] = event.getUnicodeChar(0)
        map["codePoint"] = event.unicodeChar
        map["keyCode"] = event.keyCode
        map["scanCode"] = event.scanCode
        map["metaState"] = event.metaState
        map["character"] = character.toString()
        map["source"] = event.source
        map["deviceId"] = event.deviceId
        map["repeatCount"] = event.repeatCount
        messageChannel.send(map, ReplyAdapter(reply))
    }

    override fun attachAccessibilityBridge(bridge: AccessibilityBridge) {
        (primary as PlatformViewsController).accessibilityEventsDelegate.accessibilityBridge = bridge
        (secondary as PlatformViewsController2).accessibilityEventsDelegate.accessibilityBridge = bridge
    }

    override fun createForPlatformViewLayer(request: PlatformViewRequest) {
        (primary as PlatformViewsController).channelHandler.createForPlatformViewLayer(request)
    }

    /**
     * A view known to secondary ignores offset instead of forwarding it. Only views handled by
     * primary are moved.
     */
    override fun offset(viewId: Int, top: Double, left: Double) {
        if ((secondary as PlatformViewsController2).getPlatformViewById(viewId) != null) {
            return
        }
        (primary as PlatformViewsController).channelHandler.offset(viewId, top, left)
    }

    override fun setDirection(viewId: Int, direction: Int) {
        val controller = secondary as PlatformViewsController2
        if (controller.getPlatformViewById(viewId) != null) {
            controller.channelHandler.setDirection(viewId, direction)
            return
        }
        (primary as PlatformViewsController).channelHandler.setDirection(viewId, direction)
    }

    override fun usesVirtualDisplay(viewId: Int): Boolean {
        val controller = secondary as PlatformViewsController2
        // Views known to secondary always answer false here.
        if (controller.getPlatformViewById(viewId) != null) {
            return false
        }
        return (primary as PlatformViewsController).usesVirtualDisplay(viewId)
    }

    override fun resize(request: ResizeRequest, reply: ReplyAdapter) {
        // Resize is dropped the same way for views known to secondary, and the reply is never
        // completed for them.
        if ((secondary as PlatformViewsController2).getPlatformViewById(request.viewId) != null) {
            return
        }
        (primary as PlatformViewsController).channelHandler.resize(request, reply)
    }

    override fun handleEmoji(text: CharSequence, start: Int, end: Int, rasterizer: EmojiRasterizer): Boolean {
        // When flag bit 4 is set the emoji is skipped, and true is still returned so processing
        // continues.
        if ((rasterizer.flags and 4) > 0) {
            return true
        }
        // The spannable is created lazily on the first emoji. Plain text is copied into a
        // SpannableString because spans cannot be set on it directly.
        if (primary == null) {
            primary = WatchedSpannable(if (text is Spannable) text else SpannableString(text))
        }
        val span = GlyphSpan(rasterizer)
        (primary as WatchedSpannable).setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return true
    }

    override fun createForTextureLayer(request: PlatformViewRequest): Long {
        return (primary as PlatformViewsController).channelHandler.createForTextureLayer(request)
    }

    override fun onDestroyMode(mode: ModeHandle) {
        (primary as ActionModeCallback).onDestroyMode(mode)
        // The delegate callback is told first, then any pending popup show is cancelled so it
        // cannot reappear after the mode ends.
        val delegate = secondary as ActivityDelegate
        if (delegate.actionModePopup != null) {
            delegate.window.decorView.removeCallbacks(delegate.showActionModePopup)
        }
        if (delegate.actionModeView != null) {
            val running = delegate.fadeAnim
            // A running fade is cancelled before a new fade-out starts, so two animations never
            // drive the same view.
            running?.cancel()
            val fade = ViewCompat.animate(delegate.actionModeView)
            fade.alpha(0.0f)
            delegate.fadeAnim = fade
            fade.setListener(FadeEndListener(2, this))
        }
        (delegate.appCompatCallback as ActionModeListener).onSupportActionModeFinished(delegate.actionMode)
        delegate.actionMode = null
        val subDecor = delegate.subDecor
        ViewCompat.requestApplyInsets(subDecor)
        delegate.updateBackInvokedCallbackState()
    }

    override fun getPlatformViewById(viewId: Int): View? {
        val controller = secondary as PlatformViewsController2
        if (controller.getPlatformViewById(viewId) != null) {
            return controller.getPlatformViewById(viewId)
        }
        return (primary as PlatformViewsController).getPlatformViewById(viewId)
    }

    override fun clearFocus(viewId: Int) {
        val controller = secondary as PlatformViewsController2
        if (controller.getPlatformViewById(viewId) != null) {
            controller.channelHandler.clearFocus(viewId)
            return
        }
        (primary as PlatformViewsController).channelHandler.clearFocus(viewId)
    }

    override fun onMethodCall(call: ChannelCall, result: CallResult) {
        when (kind) {
            7 -> {
                val slot = secondary as Slot
                // Until the slot holds a value, the reply is the empty map created in the
                // constructor.
                if (slot.value == null) {
                    val state = primary as Map<*, *>?
                    (result as ResultReply).success(state)
                } else {
                    val method = call.method
                    if (method != "getKeyboardState") {
                        (result as ResultReply).notImplemented()
                    } else {
                        try {
                            // The snapshot replaces primary as a read-only view, so later replies
                            // reuse the last captured state.
                            primary = Collections.unmodifiableMap(
                                (((slot.value as Slot).value as Array<KeyResponder>)[0] as EmbedderResponder).pressedKeys
                            )
                        } catch (e: IllegalStateException) {
                            val message = e.message
                            (result as ResultReply).error("error", message, null)
                            return
                        }
                        val state = primary as Map<*, *>?
                        (result as ResultReply).success(state)
                    }
                }
            }
            else -> {
                // The reply is sent later from the launched task, not before this method returns.
                Log.d("TelderioPlugin", "Method call: " + call.method)
                (secondary as CoroutineScope).launch(block = NativeCallTask(this, call, result as ResultReply, null) as suspend CoroutineScope.() -> Unit)
            }
        }
    }

    override fun detachAccessibilityBridge() {
        (primary as PlatformViewsController).detachAccessibilityBridge()
        (secondary as PlatformViewsController2).detachAccessibilityBridge()
    }

    override fun onPrepareMode(mode: ModeHandle, menu: Menu): Boolean {
        // Insets are requested before delegating, so the mode is prepared against an up-to-date
        // layout.
        val subDecor = (secondary as ActivityDelegate).subDecor
        ViewCompat.requestApplyInsets(subDecor)
        return (primary as ActionModeCallback).onPrepareMode(mode, menu)
    }

    override fun onTouch(touch: TouchEvent) {
        val controller = secondary as PlatformViewsController2
        if (controller.getPlatformViewById(touch.viewId) != null) {
            controller.channelHandler.onTouch(touch)
            return
        }
        (primary as PlatformViewsController).channelHandler.onTouch(touch)
    }

    override fun dispose(viewId: Int) {
        val controller = secondary as PlatformViewsController2
        if (controller.getPlatformViewById(viewId) != null) {
            controller.channelHandler.dispose(viewId)
            return
        }
        (primary as PlatformViewsController).channelHandler.dispose(viewId)
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun collectInto(collector: Sink) {
        when (kind) {
            21 -> {
                // Runs the start action on a checked collector, then forwards the upstream values.
                val checked = CheckedSink(collector, coroutineContext)
                try {
                    (primary as suspend (Sink) -> Unit)(checked)
                } finally {
                    checked.release()
                }
                (secondary as Stream).collectInto(collector)
            }
            22 -> {
                // A fresh holder per collection keeps state from leaking between collectors of the
                // same stream.
                val holder = ValueRef()
                val upstream = primary as PlatformChannelPlugin
                val transform = secondary as ValueTransform
                upstream.collectInto(ForwardingSink(holder, collector, transform))
            }
            else -> {
                val upstream = primary as PlatformChannelPlugin
                val predicate = secondary as StopPredicate
                val sink = StopSink(predicate, collector)
                try {
                    upstream.collectInto(sink)
                } catch (abort: AbortSignal) {
                    // Only the abort raised by this collector ends the collection quietly.
                    if (abort.owner !== sink) {
                        throw abort
                    }
                }
            }
        }
    }

    override fun reply(value: Any?) {
        when (kind) {
            13 -> {
                val queueHolder = secondary as Slot
                val queue = queueHolder.value as ConcurrentLinkedQueue<*>
                val entry = primary as ConfigurationEntry
                // The entry is removed once its reply arrives, whatever value the reply carries.
                queue.remove(entry)
                if (!(queueHolder.value as ConcurrentLinkedQueue<*>).isEmpty()) {
                    Log.e(
                        "SettingsChannel",
                        "The queue becomes empty after removing config generation " + entry.generation.toString()
                    )
                }
            }
            else -> {
                // The reply is encoded with the codec of the parent message handler's channel, so
                // both directions use the same format.
                val channel = (secondary as PlatformChannelPlugin).secondary as MessageChannel
                (primary as BinaryReply).reply((channel.third as PayloadCodec).encode(value))
            }
        }
    }

    override fun onItemClicked(mode: ModeHandle, item: MenuItem): Boolean {
        return (primary as ActionModeCallback).onItemClicked(mode, item)
    }

    override fun onMessage(message: ByteBuffer?, reply: BinaryReply) {
        when (kind) {
            16 -> {
                val channel = secondary as MessageChannel
                try {
                    (primary as PayloadHandler).onPayload(
                        (channel.third as PayloadCodec).decode(message),
                        PlatformChannelPlugin(this, reply, 15, false)
                    )
                } catch (e: RuntimeException) {
                    Log.e("BasicMessageChannel#" + (channel.first as String), "Failed to handle message", e)
                    // A handler failure still answers with null, so the sender is never left
                    // waiting.
                    reply.reply(null)
                }
            }
            else -> {
                val channel = secondary as CallChannel
                val codec = channel.codec
                // Decoding sits outside the try, so a malformed call propagates instead of
                // becoming an error reply.
                val call = codec.decodeCall(message)
                try {
                    (primary as CallHandler).onMethodCall(call, ResultReply(this, 1, reply))
                } catch (e: RuntimeException) {
                    Log.e("MethodChannel#" + channel.name, "Failed to handle method call", e)
                    // A handler exception is returned as an error envelope carrying the message
                    // and stack trace.
                    reply.reply(codec.encodeError(e.message, Log.getStackTraceString(e)))
                }
            }
        }
    }
}
