package handlers

import app.plugin.channel.PlatformChannelPlugin

/** Callback a plugin leaves in its slot; only kind 3 (a kind 20 plugin's) is built. */
class SlotCallback(@JvmField val kind: Int, @JvmField val plugin: PlatformChannelPlugin)
