package messaging

import transport.BinaryReply
import transport.MessageBus

/**
 * A message channel: [first] its name, [second] the MessageBus, [third] its PayloadCodec, [fourth]
 * an extra slot. The store's actor keeps its scope, consumer, queue and pending count in one too.
 */
class MessageChannel(
    @JvmField var first: Any? = null,
    @JvmField var second: Any? = null,
    @JvmField var third: Any? = null,
    @JvmField var fourth: Any? = null
) {
    /** Sends [message]; the answer reaches [reply] decoded with the same codec. */
    fun send(message: Any?, reply: ReplyHandler?) {
        // A null reply handler sends without waiting for an answer; a null answer decodes to null.
        val codec = third as PayloadCodec
        (second as MessageBus).send(first as String, codec.encode(message), reply?.let { BinaryReply { r -> it.reply(codec.decode(r)) } })
    }
}
