package io.flutter.view

import messaging.PayloadCodec
import messaging.ReplyHandler
import transport.BinaryReply
import transport.MessageBus

/**
 * A message channel: [d] its name, [e] the MessageBus, [f] its PayloadCodec, [g] an extra slot.
 * Also a plain holder of four values where a channel is not needed.
 */
class l_2(
    @JvmField var d: Any? = null,
    @JvmField var e: Any? = null,
    @JvmField var f: Any? = null,
    @JvmField var g: Any? = null
) {
    /** Sends [message]; the answer reaches [reply] decoded with the same codec. */
    fun h(message: Any?, reply: ReplyHandler?) {
        val codec = f as PayloadCodec
        (e as MessageBus).send(d as String, codec.encode(message), reply?.let { BinaryReply { r -> it.reply(codec.decode(r)) } })
    }
}
