package channels

import app.plugin.channel.PlatformChannelPlugin
import messaging.CallChannel
import messaging.CallResult
import transport.BinaryReply

/** Answers a call that [plugin] (the channel's incoming handler) received, in its channel's codec. */
class ResultReply(private val plugin: PlatformChannelPlugin, kind: Int, private val reply: BinaryReply) : CallResult {
    /**
     * A getter, so the codec is fetched from the plugin's secondary on every reply.
     */
    private val codec get() = (plugin.secondary as CallChannel).codec

    override fun success(result: Any?) = reply.reply(codec.encodeSuccess(result))

    /**
     * encodeError takes the message first and the code third; keep this order.
     */
    override fun error(code: String, message: String?, details: Any?) =
        reply.reply(codec.encodeError(message, null, code, details))

    // An empty answer tells the caller that no handler implements the method.
    override fun notImplemented() = reply.reply(null)
}
