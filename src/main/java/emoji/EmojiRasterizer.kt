package emoji

/** One emoji found in the text; flag bit 4 asks for the system's own rendering. */
class EmojiRasterizer(val flags: Int)
