package enums

/** Enum constants kept as ints 1..n (0 stays free for "none"). */
object Ordinals {
    /**
     * E.g. count 3 gives [1, 2, 3], and ordinal(1) is 0.
     */
    fun values(count: Int) = IntArray(count) { it + 1 }

    fun ordinal(value: Int) = value - 1
}
