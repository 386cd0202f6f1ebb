package sources

/** Source a kind 20 plugin reads from; the plugin leaves its callback in a slot. */
interface DataSource
