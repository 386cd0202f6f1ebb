package app.plugin.channel

import android.graphics.Rect
import android.view.ViewGroup

/** Margins plus the insets that item decorations add around the child. */
class ChildLayoutParams(width: Int, height: Int) : ViewGroup.MarginLayoutParams(width, height) {
    /**
     * A val, so the Rect is updated in place and never replaced.
     */
    @JvmField
    val decorInsets = Rect()
}
