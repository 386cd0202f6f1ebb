package fonts

import support.Slot

/** Hands a failed font request's status to the slot on the handler's thread. */
class TypefaceFailedTask(private val slot: Slot, private val status: Int) : Runnable {
    /**
     * Overwrites whatever the slot held, including an earlier typeface.
     */
    override fun run() {
        slot.value = status
    }
}
