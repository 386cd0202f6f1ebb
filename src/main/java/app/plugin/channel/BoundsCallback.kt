package app.plugin.channel

import android.view.View

/** The container that findViewWithinBounds measures along [orientation] (0 x, else y). */
class BoundsCallback(val orientation: Int, val layout: Layout) {
    /**
     * What the bounds search needs from the container: its size, padding and children.
     */
    interface Layout {
        val width: Int
        val height: Int

        fun leftPadding(): Int
        fun topPadding(): Int
        fun rightPadding(): Int
        fun bottomPadding(): Int
        fun childAt(index: Int): View
    }
}
