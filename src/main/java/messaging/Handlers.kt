package messaging

import transport.BinaryReply
import java.nio.ByteBuffer

fun interface BinaryHandler {
    fun onMessage(message: ByteBuffer?, reply: BinaryReply)
}

fun interface CallHandler {
    fun onMethodCall(call: ChannelCall, result: CallResult)
}

/** Answers one method call, exactly once. */
interface CallResult {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)

    fun notImplemented()
}

/** Handles one decoded message of a message channel and answers through [reply]. */
fun interface PayloadHandler {
    fun onPayload(message: Any?, reply: ReplyHandler)
}

fun interface ReplyHandler {
    /**
     * value arrives already decoded by the channel's codec.
     */
    fun reply(value: Any?)
}

/**
 * argument throws ClassCastException when arguments are neither null nor a map.
 */
class ChannelCall(val method: String?, val arguments: Any?) {
    /** A named argument of map arguments; null when there are none. */
    fun argument(key: String): Any? = (arguments as Map<*, *>?)?.get(key)
}
