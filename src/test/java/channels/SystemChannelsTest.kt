/*
 * Robolectric tests that send Flutter channel messages through a FlutterEngine the way the Dart
 * side does. They check what PlatformChannelPlugin, in its several constructor forms, does with
 * them: system chrome calls applied to an Activity, platform view calls routed between two
 * controllers, text action queries, key events forwarded to Dart, and the keyboard state. They
 * also cover the static decoders that map Flutter enum names to Android values. Each call is
 * encoded with the JSON or standard codec picked by the json flag, and the reply envelope is
 * decoded with that same codec.
 */
package channels

import android.app.Activity
import android.content.Intent
import android.content.pm.ResolveInfo
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import app.plugin.channel.PlatformChannelPlugin
import app.plugin.channel.PlatformChannelPlugin.Companion.decodeOrientations
import app.plugin.channel.PlatformChannelPlugin.Companion.decodeOverlays
import app.plugin.channel.PlatformChannelPlugin.Companion.decodeSystemChromeStyle
import app.plugin.channel.PlatformChannelPlugin.Companion.decodeSystemUiMode
import base.FlutterEngine
import io.flutter.plugin.platform.PlatformViewsController
import io.flutter.plugin.platform.PlatformViewsController2
import java.lang.reflect.Proxy
import keyboard.EmbedderResponder
import keyboard.KeyResponder
import messaging.CallChannel
import messaging.JsonCallCodec
import messaging.MessageChannel
import messaging.StandardCallCodec
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import support.Slot

@RunWith(RobolectricTestRunner::class)
class SystemChannelsTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own engine and its own
     * registered handlers.
     */
    private val engine = FlutterEngine()

    /** Sends a call as the Dart side does; the decoded answer, or "notImplemented". */
    private fun call(channel: String, json: Boolean, method: String, args: Any?): Any? {
        // The reply is expected to arrive synchronously; if the callback has not run by the time
        // call returns, the sentinel "no answer" comes back instead.
        var answer: Any? = "no answer"
        engine.dartSend(channel, FlutterEngine.encodeCall(json, method, args)) {
            // A null reply envelope is mapped to the string notImplemented, so assertions can tell
            // it apart from a null result.
            answer = if (it == null) "notImplemented" else FlutterEngine.decodeEnvelope(json, it)
        }
        return answer
    }

    @Test
    fun platformChannelAppliesToTheActivity() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The activity is set through secondary, and the SystemChrome calls below take effect on
        // it.
        PlatformChannelPlugin(engine, 9).secondary = activity
        val p = "flutter/platform"
        // A successful call replies null, and portraitDown on its own yields orientation 9.
        assertNull(call(p, true, "SystemChrome.setPreferredOrientations", listOf("DeviceOrientation.portraitDown")))
        assertEquals(9, activity.requestedOrientation)
        call(p, true, "SystemChrome.setSystemUIOverlayStyle",
            mapOf("statusBarColor" to 0x112233, "statusBarIconBrightness" to "Brightness.dark"))
        assertEquals(0x112233, activity.window.statusBarColor)
        // Only the 0x2000 bit is checked, which the dark icon brightness must set; the other
        // visibility bits are left out of this assertion.
        assertEquals(0x2000, activity.window.decorView.systemUiVisibility and 0x2000)
        call(p, true, "SystemChrome.setEnabledSystemUIOverlays", listOf("SystemUiOverlay.top"))
        // This time the whole visibility value is compared, so enabling only the top overlay fixes
        // every bit.
        assertEquals(0x1702, activity.window.decorView.systemUiVisibility)
        // An unknown mode comes back as a Dart error whose message names the bad value.
        val error = call(p, true, "SystemChrome.setEnabledSystemUIMode", "SystemUiMode.x") as FlutterEngine.DartError
        assertEquals("No such SystemUiMode: SystemUiMode.x", error.message)
        // Clipboard methods are not handled by this plugin, so the reply envelope is null.
        assertEquals("notImplemented", call(p, true, "Clipboard.getData", null))
    }

    @Test
    fun platformViewsReachTheControllerThatKnowsTheView() {
        val calls = ArrayList<String>()
        // Each recorder is a dynamic proxy for PlatformViewsHandler that logs its tag plus the
        // method name; only createForTextureLayer returns a value, 7.
        fun recorder(tag: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PlatformViewsHandler::class.java)) { _, m, _ ->
            calls += tag + m.name
            if (m.name == "createForTextureLayer") 7L else null
        } as PlatformViewsHandler
        val first = PlatformViewsController(recorder("1:"))
        // Only the second controller holds view 5, which is how the routing below shows up in the
        // call log.
        val second = PlatformViewsController2(recorder("2:")).apply { views[5] = View(RuntimeEnvironment.getApplication()) }
        // The delegate's kind is not read by its platform view members.
        PlatformChannelPlugin(engine, 11).secondary = PlatformChannelPlugin(first, 2, second)
        val v = "flutter/platform_views"
        // Id 5 is known to the second controller, so its dispose goes there; the unknown id 6 goes
        // to the first controller.
        call(v, false, "dispose", mapOf("id" to 5))
        call(v, false, "dispose", mapOf("id" to 6))
        // offset for view 5 replies null and adds nothing to the call log.
        assertNull(call(v, false, "offset", mapOf("id" to 5, "top" to 1.0, "left" to 2.0)))
        // create for id 6 reaches the first controller's createForTextureLayer, and its 7 is the
        // reply.
        assertEquals(7L, call(v, false, "create", mapOf("id" to 6, "viewType" to "web", "direction" to 0)))
        call(v, false, "clearFocus", 5)
        // The flag is stored on the first controller, as the last assertion checks, without any
        // handler method being logged.
        call(v, false, "synchronizeToNativeViewHierarchy", false)
        assertEquals(listOf("2:dispose", "1:dispose", "1:createForTextureLayer", "2:clearFocus"), calls)
        assertFalse(first.synchronizeToNativeViewHierarchy)
    }

    @Test
    fun processTextListsTextActionsAndOtherChannelsAnswerNotImplemented() {
        val packageManager = RuntimeEnvironment.getApplication().packageManager
        val info = ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "t"; name = "t.Translate" }
            nonLocalizedLabel = "Translate"
        }
        // Registers a single activity that answers ACTION_PROCESS_TEXT for text/plain, so the
        // query finds just that entry.
        shadowOf(packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain"), info)
        PlatformChannelPlugin(engine, packageManager)
        // The reply maps each activity's class name to its label.
        assertEquals(mapOf("t.Translate" to "Translate"), call("flutter/processtext", false, "ProcessText.queryTextActions", null))
        PlatformChannelPlugin(engine, 8)
        assertEquals("notImplemented", call("flutter/localization", true, "Localization.getStringResource", null))
    }

    @Test
    fun keyEventsGoToDartCombinedAndTheKeyboardStateListsPressedKeys() {
        val sent = ArrayList<JSONObject>()
        // Fake Dart side: it records every decoded key message and answers handled to each one.
        engine.dart = FlutterEngine.DartListener { _, message, reply ->
            sent += JsonCallCodec.INSTANCE.decode(message) as JSONObject
            reply.reply(JsonCallCodec.INSTANCE.encode(mapOf("handled" to true)))
        }
        val plugin = PlatformChannelPlugin(KeyEventChannel(MessageChannel("flutter/keyevent", engine, JsonCallCodec.INSTANCE)))
        // getUnicodeChar is overridden so that each event reports exactly the chosen character,
        // whatever the key code.
        fun key(action: Int, char: Int) = object : KeyEvent(action, KEYCODE_E) {
            override fun getUnicodeChar(metaState: Int) = char
        }
        val handled = ArrayList<Boolean>()
        // A dead acute accent, then "e": the second event carries the combined character.
        plugin.handleEvent(key(0, KeyCharacterMap.COMBINING_ACCENT or 0xB4)) { handled += it }
        plugin.handleEvent(key(1, 'e'.code)) { handled += it }
        // The third event is reported as not handled, even though the fake Dart side answers true
        // to every message it receives.
        plugin.handleEvent(key(2, 0)) { handled += it }
        assertEquals(listOf(true, true, false), handled)
        // Index 1 is the second message sent, the key up for "e", which already carries the merged
        // character.
        assertEquals(listOf("keyup", "é"), listOf(sent[1]["type"], sent[1]["character"]))

        // A key down passed through the embedder responder gives the keyboard state a pressed key
        // to list.
        val embedder = EmbedderResponder().apply { handleEvent(key(0, 0)) {} }
        val state = PlatformChannelPlugin(Slot(Slot(arrayOf<KeyResponder>(embedder))))
        CallChannel(engine, "flutter/keyboard", StandardCallCodec.INSTANCE).setHandler(state)
        // Both key and value come back as longs, the way the standard codec decodes integers here.
        assertEquals(mapOf(0L to KeyEvent.KEYCODE_E.toLong()), call("flutter/keyboard", false, "getKeyboardState", null))
    }

    @Test
    fun decodersMapFlutterNamesAndRejectUnknownOnes() {
        // Prefixes each short name with DeviceOrientation. and decodes the array; an empty list
        // gives -1.
        fun o(vararg names: String) = decodeOrientations(null, JSONArray(names.map { "DeviceOrientation.$it" }))
        assertEquals(listOf(1, 9, 0, 8, -1), listOf(o("portraitUp"), o("portraitDown"), o("landscapeLeft"), o("landscapeRight"), o()))
        // Mixed sets take the first listed orientation, except that portraitUp first drops to 1.
        assertEquals(listOf(0, 1, 9, 12, 11, 13), listOf(o("landscapeLeft", "portraitUp"), o("portraitUp", "landscapeLeft"),
            o("portraitDown", "landscapeRight"), o("portraitUp", "portraitDown"), o("landscapeLeft", "landscapeRight"),
            o("portraitUp", "portraitDown", "landscapeLeft", "landscapeRight")))
        assertEquals(listOf(SystemUiOverlay.TOP_OVERLAYS, SystemUiOverlay.BOTTOM_OVERLAYS, SystemUiOverlay.TOP_OVERLAYS),
            decodeOverlays(null, JSONArray(listOf("SystemUiOverlay.top", "SystemUiOverlay.bottom", "SystemUiOverlay.top"))))
        // The four mode names decode to 1 through 4, in the order listed.
        assertEquals(listOf(1, 2, 3, 4),
            listOf("leanBack", "immersive", "immersiveSticky", "edgeToEdge").map { decodeSystemUiMode(null, "SystemUiMode.$it") })
        val style = decodeSystemChromeStyle(null, JSONObject(
            """{"statusBarColor":5,"systemNavigationBarIconBrightness":"Brightness.light","systemStatusBarContrastEnforced":null}"""))
        // Fields that are missing or null stay null, except that the missing status icon
        // brightness reads 0; light navigation icons give 1.
        assertEquals(listOf(5, 0, null, null, 1), listOf(style.statusBarColor, style.statusBarIconBrightness,
            style.statusBarContrastEnforced, style.navigationBarColor, style.navigationBarIconBrightness))
        // Every bad input, including one unknown name mixed in with valid ones, must throw
        // NoSuchFieldException.
        for (bad in listOf({ o("portraitUp", "sideways") }, { decodeOverlays(null, JSONArray(listOf("x"))) },
            { decodeSystemUiMode(null, "x") }, { decodeSystemChromeStyle(null, JSONObject("""{"statusBarIconBrightness":"x"}""")) })) {
            assertThrows(NoSuchFieldException::class.java) { bad() }
        }
    }
}
