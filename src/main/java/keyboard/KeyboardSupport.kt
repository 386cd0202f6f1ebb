package keyboard

import android.view.View

/** Identifies a MotionEvent kept until the Dart side's touch for it comes back. */
class MotionEventId(@JvmField val id: Long)

/** The type of PlatformChannelPlugin.sharedHub; nothing here creates one. */
class KeyboardHub

object HandwritingCompat {
    /** API 33 and above: a stylus must not start handwriting input on [view]. */
    fun disableAutoHandwriting(view: View) {
        // Below API 33 this method does not exist and the call throws NoSuchMethodError.
        view.setAutoHandwritingEnabled(false)
    }
}
