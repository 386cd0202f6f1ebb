package emoji

import android.text.Spannable

/** The processed text; spans go straight onto the wrapped [text]. */
class WatchedSpannable(private val text: Spannable) : Spannable by text {
    /**
     * Delegation does not forward toString, so it is passed on here by hand.
     */
    override fun toString() = text.toString()
}
