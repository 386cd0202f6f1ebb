package emojiedit

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Listens on an emoji edit text. The app bundles no emoji metadata, so there is nothing to
 * process the typed text against and the text is left as typed.
 */
class EmojiTextWatcher(editText: EditText) : TextWatcher {
    /**
     * Every callback is empty, so attaching this watcher never alters the text.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {}
}
