package emojiedit

import android.text.Editable

/** Process-wide Editable factory for emoji edit texts, created once under [LOCK]. */
class EditableFactory : Editable.Factory() {
    companion object {
        /**
         * Null until the single factory is created.
         */
        @JvmField
        var instance: EditableFactory? = null

        /**
         * Shared by all callers; holding it makes creating [instance] one step.
         */
        @JvmField
        val LOCK = Any()

        /** DynamicLayout's ChangeWatcher, when the platform has it. */
        @JvmField
        var watcherClass: Class<*>? = null
    }
}
