package handlers

// Kind 22's step: the previous result (null at first) and the new value give the next result.
fun interface ValueTransform {
    /**
     * A null previous cannot be told apart from an earlier null result.
     */
    fun apply(previous: Any?, value: Any?): Any?
}

fun interface StopPredicate {
    fun shouldStop(value: Any?): Boolean
}
