package androidx.lifecycle

/** A holder: the key responders of the keyboard manager, or the settings channel's queue. */
class v0_2(@JvmField var e: Any? = null)
