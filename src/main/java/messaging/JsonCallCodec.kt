package messaging

import org.json.JSONObject
import org.json.JSONTokener
import java.nio.ByteBuffer

/** Flutter's JSON codecs: a call is {"method", "args"}, a success [result], an error [code, message, details, stacktrace]. */
class JsonCallCodec private constructor() : PayloadCodec {
    companion object {
        @JvmField
        val INSTANCE = JsonCallCodec()
    }

    override fun encode(value: Any?): ByteBuffer? {
        // Null gives no buffer at all, and decode turns an absent buffer back into null.
        if (value == null) return null
        val json = JSONObject.wrap(value)
        // A top-level string is still a JSON value, so it goes out quoted.
        return ByteBuffer.wrap((if (json is String) JSONObject.quote(json) else json.toString()).toByteArray())
    }

    override fun decode(message: ByteBuffer?): Any? =
        message?.let { JSONTokener(Charsets.UTF_8.decode(it).toString()).nextValue() }

    override fun decodeCall(message: ByteBuffer?): ChannelCall {
        val json = decode(message) as JSONObject
        // A JSON null in args becomes null; a missing method throws JSONException.
        return ChannelCall(json.getString("method"), json.opt("args").takeUnless { it == JSONObject.NULL })
    }

    /**
     * A list always encodes, so the result is never null.
     */
    override fun encodeSuccess(result: Any?) = encode(listOf(result))!!

    override fun encodeError(message: String?, stacktrace: String?, code: String, details: Any?) =
        encode(listOf(code, message, details, stacktrace))!!
}
