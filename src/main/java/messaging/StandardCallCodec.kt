package messaging

import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Flutter's standard codecs: each value is a type byte and a little-endian body; doubles are
 * aligned to 8 bytes from the start of the buffer. A call is the method and its arguments back to
 * back, an envelope a tag byte and its values.
 */
class StandardCallCodec private constructor() : PayloadCodec {
    companion object {
        @JvmField
        val INSTANCE = StandardCallCodec()
    }

    /**
     * Null gives no buffer rather than a single 0 byte; decode maps an absent buffer back to null.
     */
    override fun encode(value: Any?): ByteBuffer? = if (value == null) null else encodeValues(value)

    /** Reads one value, so consecutive values are read by calling it again on the same buffer. */
    override fun decode(message: ByteBuffer?): Any? = message?.let { read(it.order(ByteOrder.LITTLE_ENDIAN)) }

    override fun decodeCall(message: ByteBuffer?): ChannelCall {
        val method = decode(message)
        // Reads the same buffer twice: the method, then the arguments from where the method ended.
        // A method that is not a string throws ClassCastException.
        return ChannelCall(method as String, decode(message))
    }

    // The envelope tags 0 (success) and 1 (error) are the same bytes as the values null and true.
    override fun encodeSuccess(result: Any?) = encodeValues(null, result)

    override fun encodeError(message: String?, stacktrace: String?, code: String, details: Any?) =
        encodeValues(true, code, message, details, stacktrace)

    /** Writes [values] back to back into one buffer, so alignment counts from its start. */
    fun encodeValues(vararg values: Any?): ByteBuffer {
        val out = ByteArrayOutputStream()
        for (value in values) write(out, value)
        return ByteBuffer.wrap(out.toByteArray())
    }

    private fun write(out: ByteArrayOutputStream, value: Any?) {
        when (value) {
            // JSON data keeps its nulls as JSONObject.NULL, which is sent as null too.
            null, JSONObject.NULL -> out.write(0)
            // Matched by value, so boxed Booleans land here, not in the else branch.
            true -> out.write(1)
            false -> out.write(2)
            is Int, is Short, is Byte -> { out.write(3); bytes(out, (value as Number).toLong(), 4) }
            is Long -> { out.write(4); bytes(out, value, 8) }
            is Float, is Double -> {
                out.write(6)
                // Pads after the type byte: a type byte at offset 2 leaves size 3, so five zeros
                // put the double at 8.
                while (out.size() % 8 != 0) out.write(0)
                // Floats are widened and read back as Double.
                bytes(out, java.lang.Double.doubleToLongBits((value as Number).toDouble()), 8)
            }
            is CharSequence -> blob(out, 7, value.toString().toByteArray())
            is ByteArray -> blob(out, 8, value)
            is List<*> -> { out.write(12); size(out, value.size); value.forEach { write(out, it) } }
            is Map<*, *> -> {
                out.write(13)
                size(out, value.size)
                value.forEach { (k, v) -> write(out, k); write(out, v) }
            }
            else -> throw IllegalArgumentException("Unsupported value: $value")
        }
    }

    private fun bytes(out: ByteArrayOutputStream, value: Long, count: Int) {
        // Lowest byte first; write keeps only the low 8 bits. 0x0102 over 2 bytes gives 02 01.
        for (i in 0 until count) out.write((value shr 8 * i).toInt())
    }

    private fun blob(out: ByteArrayOutputStream, type: Int, data: ByteArray) {
        out.write(type)
        size(out, data.size)
        out.write(data)
    }

    // Sizes below 254 take one byte; 254 and 255 announce a 2- or 4-byte size.
    private fun size(out: ByteArrayOutputStream, size: Int) = when {
        // 300 is written as 254, 2C, 01.
        size < 254 -> out.write(size)
        size <= 0xffff -> { out.write(254); bytes(out, size.toLong(), 2) }
        else -> { out.write(255); bytes(out, size.toLong(), 4) }
    }

    private fun size(buffer: ByteBuffer): Int = when (val b = buffer.get().toInt() and 0xff) {
        // Masked so sizes from 32768 to 65535 do not turn negative.
        254 -> buffer.short.toInt() and 0xffff
        255 -> buffer.int
        else -> b
    }

    /**
     * Throws BufferUnderflowException when the size runs past the remaining data.
     */
    private fun blob(buffer: ByteBuffer) = ByteArray(size(buffer)).also { buffer.get(it) }

    private fun read(buffer: ByteBuffer): Any? = when (buffer.get().toInt()) {
        0 -> null
        1 -> true
        2 -> false
        // Ints, shorts and bytes all come back as Int.
        3 -> buffer.int
        4 -> buffer.long
        6 -> {
            // position() counts from the buffer's start, as the writer counted from its first
            // byte.
            while (buffer.position() % 8 != 0) buffer.get()
            buffer.double
        }
        // Kotlin's String and toByteArray both default to UTF-8, so the text round-trips.
        7 -> String(blob(buffer))
        8 -> blob(buffer)
        12 -> ArrayList<Any?>().apply { repeat(size(buffer)) { add(read(buffer)) } }
        // put's arguments evaluate left to right, so each key is read before its value.
        13 -> HashMap<Any?, Any?>().apply { repeat(size(buffer)) { put(read(buffer), read(buffer)) } }
        else -> throw IllegalArgumentException("Message corrupted")
    }
}
