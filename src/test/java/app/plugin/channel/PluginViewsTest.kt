/*
 * Tests roles PlatformChannelPlugin takes on, each picked by its constructor: spanning emoji,
 * choosing a visible child within bounds, tearing down an action mode, delivering font results
 * through a handler and popping queued motion events. Each test builds the plugin around test
 * doubles and reads back the state it changed.
 */
package app.plugin.channel

import actionmode.ActionModeCallback
import actionmode.ModeHandle
import android.app.Activity
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.window.OnBackInvokedCallback
import android.util.LongSparseArray
import compat.ActionModeListener
import compat.ActivityDelegate
import emoji.EmojiRasterizer
import emoji.GlyphSpan
import emojiedit.EditableFactory
import fonts.TypefaceResult
import keyboard.MotionEventId
import java.time.Duration
import java.util.PriorityQueue
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import support.Slot

// None of these roles branches on kind.
private const val ANY_KIND = -1

@RunWith(RobolectricTestRunner::class)
class PluginViewsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun emojiEditTextSpansEmoji() {
        // Building the plugin around an EditText sets up the shared editable factory and finds the
        // platform change watcher class.
        PlatformChannelPlugin(EditText(context))
        assertNotNull(EditableFactory.instance)
        assertEquals("android.text.DynamicLayout\$ChangeWatcher", EditableFactory.watcherClass?.name)

        val text = SpannableString("a\uD83D\uDE00")
        val callback = PlatformChannelPlugin(ANY_KIND, false)
        // The emoji sits at 1 to 3, the two UTF-16 units after "a". The result text is unchanged,
        // only spanned.
        assertTrue(callback.handleEmoji(text, 1, 3, EmojiRasterizer(0)))
        assertEquals("a\uD83D\uDE00", callback.result().toString())
        // A Spannable input takes the span itself.
        assertEquals(1, text.getSpans(0, 3, GlyphSpan::class.java).size)
    }

    @Test
    fun emojiForSystemRenderIsSkippedAndLeavesNoResult() {
        val callback = PlatformChannelPlugin(ANY_KIND, false)
        // With this rasterizer the emoji is still reported handled, but no result is built.
        assertTrue(callback.handleEmoji("\uD83D\uDE00", 0, 2, EmojiRasterizer(4)))
        assertNull(callback.result())
    }

    @Test
    fun findViewWithinBoundsPrefersFullyVisibleElseLastPartlyVisible() {
        // Container [10, 90]; child extents include decor insets and margins.
        fun child(left: Int, right: Int, inset: Int = 0, margin: Int = 0) = View(context).apply {
            layoutParams = ChildLayoutParams(0, 0).apply { decorInsets.left = inset; leftMargin = margin; rightMargin = margin }
            layout(left, 0, right, 10)
        }
        val kids = listOf(child(0, 30), child(14, 40, inset = 4, margin = 2), child(70, 85, margin = 6), child(40, 60))
        val layout = object : BoundsCallback.Layout {
            override val width = 100
            override val height = 0
            override fun leftPadding() = 10
            override fun topPadding() = 0
            override fun rightPadding() = 10
            override fun bottomPadding() = 0
            override fun childAt(index: Int) = kids[index]
        }
        val plugin = PlatformChannelPlugin(BoundsCallback(0, layout))
        val full = 0x6003 // start >= container start, end <= container end
        val partly = 0x0140 // start < container end, end > container start
        // From index 0 up to 3 no child fits inside [10, 90]. With margins the third child spans
        // 64 to 91, so the last partly visible one, index 2, wins.
        assertSame(kids[2], plugin.findViewWithinBounds(0, 3, full, partly))
        // Searching backward from 2 to 0 also finds none fully inside, so the last partly visible
        // child reached is index 0.
        assertSame(kids[0], plugin.findViewWithinBounds(2, -1, full, partly))
        // Going up to 4 reaches the child at 40 to 60, which lies fully inside and is preferred.
        assertSame(kids[3], plugin.findViewWithinBounds(0, 4, full, partly))
    }

    @Test
    fun destroyingActionModeFadesViewAndClearsDelegate() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val mode = object : ModeHandle {}
        val events = ArrayList<Any>()
        val callback = object : ActionModeCallback {
            override fun onCreateMode(mode: ModeHandle, menu: Menu) = true
            override fun onPrepareMode(mode: ModeHandle, menu: Menu) = true
            override fun onItemClicked(mode: ModeHandle, item: MenuItem) = true
            override fun onDestroyMode(mode: ModeHandle) { events.add("destroyed") }
        }
        val delegate = ActivityDelegate().apply {
            window = activity.window
            actionModePopup = PopupWindow(activity)
            showActionModePopup = Runnable { events.add("popup shown") }
            actionModeView = View(activity)
            // The listener records what it is handed, which the final check shows is the mode
            // itself.
            appCompatCallback = ActionModeListener { events.add(it) }
            actionMode = mode
            subDecor = FrameLayout(activity)
            backCallback = OnBackInvokedCallback {}
        }
        activity.setContentView(delegate.actionModeView)
        // Queued 10 ms ahead, before destruction, to check that it never runs.
        activity.window.decorView.postDelayed(delegate.showActionModePopup, 10)

        delegate.actionModePopup.contentView = View(activity)
        // The popup is showing before teardown, so the later isShowing check shows destruction
        // dismissed it.
        delegate.actionModePopup.showAtLocation(activity.window.decorView, 0, 0, 0)
        PlatformChannelPlugin(callback, ANY_KIND, delegate).onDestroyMode(mode)
        // The elvis makes one assertion require both the mode and the back callback to be cleared.
        assertNull(delegate.actionMode ?: delegate.backCallback)
        // A fade animation exists right after destroy and is gone once the looper idles past it.
        assertNotNull(delegate.fadeAnim)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The delegate callback went first; the pending popup show never ran.
        assertEquals(listOf("destroyed", mode), events)
        assertEquals(View.GONE, delegate.actionModeView.visibility)
        assertFalse(delegate.actionModePopup.isShowing)
        assertNull(delegate.fadeAnim)
    }

    @Test
    fun typefaceResultsArriveThroughHandler() {
        val slot = Slot()
        val plugin = PlatformChannelPlugin(slot, ANY_KIND, Handler(Looper.getMainLooper()))
        // Status 0 carries the typeface, but delivery is posted, so the slot stays empty until the
        // main looper runs.
        plugin.deliverTypefaceResult(TypefaceResult(0, Typeface.MONOSPACE))
        assertNull(slot.value)
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(Typeface.MONOSPACE, slot.value)
        // A nonzero status reaches the slot as the status itself, in place of a typeface.
        plugin.deliverTypefaceResult(TypefaceResult(-3, null))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(-3, slot.value)
    }

    @Test
    fun popMotionEventDropsOlderPendingEvents() {
        val plugin = PlatformChannelPlugin(ANY_KIND)
        // primary holds the events by id and secondary the smallest-first queue of pending ids.
        @Suppress("UNCHECKED_CAST") val events = plugin.primary as LongSparseArray<MotionEvent>
        @Suppress("UNCHECKED_CAST") val pending = plugin.secondary as PriorityQueue<Long>
        val byId = listOf(3L, 5L, 8L).associateWith { MotionEvent.obtain(0, it, 0, 0f, 0f, 0) }
        byId.forEach { (id, event) -> events.put(id, event); pending.add(id) }
        // Popping 5 returns its event and discards the older pending 3 on the way.
        assertSame(byId[5L], plugin.popMotionEvent(MotionEventId(5)))
        // Asking for the dropped 3 afterwards returns null.
        assertNull(plugin.popMotionEvent(MotionEventId(3)))
        // Only 8, newer than 5, is still pending.
        assertEquals(listOf(8L), pending.toList())
        assertSame(byId[8L], plugin.popMotionEvent(MotionEventId(8)))
    }
}
