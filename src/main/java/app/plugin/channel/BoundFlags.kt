package app.plugin.channel

/**
 * Edge checks for one child against the container. [flags] holds a 3-bit field per pair of
 * edges (child start/container start at bit 0, child start/container end at 4, child
 * end/container start at 8, child end/container end at 12): 1 allows greater, 2 equal, 4 less.
 * A pair whose field is 0 is not checked.
 */
class BoundFlags {
    var flags = 0
    var containerStart = 0
    var containerEnd = 0
    var childStart = 0
    var childEnd = 0

    fun matches(): Boolean {
        // The four (child edge, container edge) pairs, in the same order as the flag fields.
        val edges = intArrayOf(childStart, containerStart, childStart, containerEnd, childEnd, containerStart, childEnd, containerEnd)
        for (pair in 0 until 4) {
            // Fields sit four bits apart; only the low three bits of each are read.
            val allowed = (flags shr (pair * 4)) and 7
            val order = edges[pair * 2].compareTo(edges[pair * 2 + 1])
            // E.g. childStart 5, containerStart 0: order > 0 gives bit 1, which a field of 3
            // allows.
            val bit = if (order > 0) 1 else if (order == 0) 2 else 4
            if (allowed != 0 && (allowed and bit) == 0) {
                return false
            }
        }
        return true
    }
}
