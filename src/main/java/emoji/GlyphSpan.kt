package emoji

/** Span marking where an emoji is drawn from its [rasterizer]. */
class GlyphSpan(val rasterizer: EmojiRasterizer)
