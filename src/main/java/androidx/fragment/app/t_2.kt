package androidx.fragment.app

import support.Slot

/** Hands a failed font request's status to the slot on the handler's thread. */
class t_2(private val slot: Slot, private val status: Int) : Runnable {
    override fun run() {
        slot.value = status
    }
}
