package transport

import messaging.BinaryHandler
import java.nio.ByteBuffer

/** The engine's binary messenger: named channels between the app and the Dart side. */
interface MessageBus {
    /** A null handler removes the channel's handler. */
    fun setMessageHandler(channel: String, handler: BinaryHandler?)

    /**
     * A null reply means no answer is expected.
     */
    fun send(channel: String, message: ByteBuffer?, reply: BinaryReply?)
}

/** Takes the encoded answer to one message; null means the receiver did not handle it. */
fun interface BinaryReply {
    fun reply(reply: ByteBuffer?)
}
