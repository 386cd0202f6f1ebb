package keyboard

import android.view.KeyEvent
import messaging.ReplyHandler
import org.json.JSONObject

/** Takes a key event and reports through [ResponseCallback] whether something handled it. */
fun interface KeyResponder {
    fun handleEvent(event: KeyEvent, callback: ResponseCallback)
}

fun interface ResponseCallback {
    fun onHandled(handled: Boolean)
}

/** Passes the outcome to [callback]; as a reply it reads the framework's {"handled": bool}. */
class ReplyAdapter(private val callback: ResponseCallback) : ResponseCallback, ReplyHandler {
    /**
     * Called directly, the outcome passes through unchanged.
     */
    override fun onHandled(handled: Boolean) = callback.onHandled(handled)

    // No answer (no framework listening) counts as not handled.
    override fun reply(value: Any?) = callback.onHandled((value as JSONObject?)?.optBoolean("handled") ?: false)
}

/** Keeps the keys held down (scan code to key code), which the keyboard state channel reports. */
class EmbedderResponder : KeyResponder {
    @JvmField
    val pressedKeys = HashMap<Long, Long>()

    override fun handleEvent(event: KeyEvent, callback: ResponseCallback) {
        val scanCode = event.scanCode.toLong()
        when (event.action) {
            // A repeated down replaces the key code kept for that scan code.
            KeyEvent.ACTION_DOWN -> pressedKeys[scanCode] = event.keyCode.toLong()
            // Other actions leave the map unchanged.
            KeyEvent.ACTION_UP -> pressedKeys.remove(scanCode)
        }
        // Always reports not handled; this responder only tracks which keys are held.
        callback.onHandled(false)
    }
}
