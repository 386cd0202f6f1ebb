package support

/** A mutable cell shared between a creator and the object that fills it later. */
class Slot(@JvmField var value: Any? = null)

/**
 * brightnessOf throws NoSuchFieldException for any other name, lowercase ones included.
 */
object Helpers {
    /** Flutter's Brightness names as 1 (light) and 2 (dark). */
    fun brightnessOf(name: String): Int = when (name) {
        "Brightness.light" -> 1
        "Brightness.dark" -> 2
        else -> throw NoSuchFieldException("No such Brightness: $name")
    }

    fun concat(first: String, second: String) = first + second
}
