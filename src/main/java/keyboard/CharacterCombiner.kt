package keyboard

import android.view.KeyCharacterMap

/** Applies a dead key (an accent typed first) to the character typed after it. */
class CharacterCombiner {
    private var pendingAccent = 0

    fun combine(codePoint: Int): Char {
        // The combining flag marks a dead key; the accent sits in the masked low bits.
        if (codePoint and KeyCharacterMap.COMBINING_ACCENT != 0) {
            // Two dead keys in a row combine with each other first.
            val accent = codePoint and KeyCharacterMap.COMBINING_ACCENT_MASK
            // When the two accents do not combine, getDeadChar gives 0 and both are dropped.
            pendingAccent = if (pendingAccent != 0) KeyCharacterMap.getDeadChar(pendingAccent, accent) else accent
            // toChar keeps the low 16 bits, so the combining flag is dropped from what is
            // returned.
            return codePoint.toChar()
        }
        var character = codePoint.toChar()
        if (pendingAccent != 0) {
            // A character with no accented form stays as typed; the accent is dropped either way.
            val combined = KeyCharacterMap.getDeadChar(pendingAccent, codePoint)
            if (combined > 0) character = combined.toChar()
            pendingAccent = 0
        }
        return character
    }
}
