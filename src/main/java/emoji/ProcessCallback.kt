package emoji

/** Called for each emoji found while processing a text; [result] gives what processing built. */
interface ProcessCallback {
    /**
     * start and end bound the emoji within text.
     */
    fun handleEmoji(text: CharSequence, start: Int, end: Int, rasterizer: EmojiRasterizer): Boolean

    fun result(): Any?
}
