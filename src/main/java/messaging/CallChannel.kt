package messaging

import app.plugin.channel.PlatformChannelPlugin
import transport.MessageBus

/** A method channel: calls named [name] on [bus], encoded with [codec]. */
class CallChannel(private val bus: MessageBus, @JvmField val name: String, @JvmField val codec: PayloadCodec) {
    /** Kind 17 decodes each incoming call and answers it through a ResultReply; null unregisters. */
    fun setHandler(handler: CallHandler?) {
        // Every call builds a new wrapper, replacing any handler under the same name.
        bus.setMessageHandler(name, handler?.let { PlatformChannelPlugin(it, 17, this) })
    }
}
