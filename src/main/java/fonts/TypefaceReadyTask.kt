package fonts

import android.graphics.Typeface
import support.Slot

/** Hands a retrieved typeface to the slot on the handler's thread; only kind 0 is built. */
class TypefaceReadyTask(private val slot: Slot, kind: Int, private val typeface: Typeface?) : Runnable {
    /**
     * kind is not stored; a null typeface is written as it is.
     */
    override fun run() {
        slot.value = typeface
    }
}
