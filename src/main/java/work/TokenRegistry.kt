package work

/** Marks the plugin that keeps tokens under a lock in an insertion-ordered map (kind 18). */
interface TokenRegistry
