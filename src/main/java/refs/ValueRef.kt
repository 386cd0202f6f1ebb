/*
 * A single mutable value holder, null until something assigns it.
 */
package refs

class ValueRef {
    @JvmField
    var value: Any? = null
}
