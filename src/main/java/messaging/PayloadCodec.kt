package messaging

import java.nio.ByteBuffer

/**
 * A channel codec: plain messages ([encode]/[decode]) and, for method channels, calls and their
 * reply envelopes.
 */
interface PayloadCodec {
    /**
     * Both codecs here turn null into a null buffer.
     */
    fun encode(value: Any?): ByteBuffer?

    fun decode(message: ByteBuffer?): Any?

    fun decodeCall(message: ByteBuffer?): ChannelCall

    /**
     * Never null, unlike encode.
     */
    fun encodeSuccess(result: Any?): ByteBuffer

    /** A handler that threw answers with code "error" and its stack trace. */
    fun encodeError(message: String?, stacktrace: String?, code: String = "error", details: Any? = null): ByteBuffer
}
