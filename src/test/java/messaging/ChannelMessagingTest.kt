/*
 * Robolectric tests for the messaging layer: the standard codec's byte layout and round trip, how
 * message and call channel handlers reply in their own codec even when they throw, and how a
 * settings reply removes its entry from a queue. Messages go through a FlutterEngine the way Dart
 * sends them, and replies are collected from its callback.
 */
package messaging

import app.plugin.channel.PlatformChannelPlugin
import base.FlutterEngine
import channels.ConfigurationEntry
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import support.Slot

@RunWith(RobolectricTestRunner::class)
class ChannelMessagingTest {
    private val engine = FlutterEngine()
    private val standard = StandardCallCodec.INSTANCE

    @Test
    fun standardCodecWritesFlutterBytes() {
        // One value of each kind: int, long, double, a non-ASCII string, null, a boolean, and a
        // map holding an empty list.
        val value = listOf(1, 2L, 1.5, "é", null, true, mapOf("k" to listOf<Any>()))
        val bytes = standard.encode(value)!!
        assertEquals("0c07" + "0301000000" + "040200000000000000" + "06" + "00000000000000" + "000000000000f83f" +
            "0702c3a9" + "00" + "01" + "0d01" + "07016b" + "0c00", bytes.array().joinToString("") { "%02x".format(it) })
        // Decoding gives back an equal list, so the int and the long keep their distinct types.
        assertEquals(value, standard.decode(bytes))
    }

    @Test
    fun handlersAlwaysAnswerInTheirChannelsCodec() {
        val channel = MessageChannel("m", engine, standard)
        val handler = PayloadHandler { message, reply ->
            if (message == "boom") throw IllegalStateException() else reply.reply(mapOf("echo" to message))
        }
        engine.setMessageHandler("m", PlatformChannelPlugin(handler, 16, channel))
        val replies = ArrayList<Any?>()
        engine.dartSend("m", standard.encode("hi")) { replies += standard.decode(it) }
        // A handler that throws still gets a reply sent, and that reply is null.
        engine.dartSend("m", standard.encode("boom")) { replies += it }
        assertEquals(listOf(mapOf("echo" to "hi"), null), replies)

        CallChannel(engine, "c", standard).setHandler { _, _ -> throw IllegalStateException("bad") }
        var envelope: ByteBuffer? = null
        engine.dartSend("c", FlutterEngine.encodeCall(false, "x", null)) { envelope = it }
        // Error tag (true), code, message, details, stack trace.
        val values = List(5) { standard.decode(envelope) }
        assertEquals(listOf(true, "error", "bad", null), values.take(4))
        assertTrue((values[4] as String).contains("IllegalStateException: bad"))
    }

    @Test
    fun settingsReplyRemovesItsEntry() {
        val entry = ConfigurationEntry(1)
        val queue = ConcurrentLinkedQueue(listOf(entry, ConfigurationEntry(2)))
        // Replying for entry 1 removes it from the queue and leaves generation 2.
        PlatformChannelPlugin(entry, 13, Slot(queue)).reply(null)
        assertEquals(listOf(2), queue.map { it.generation })
    }
}
