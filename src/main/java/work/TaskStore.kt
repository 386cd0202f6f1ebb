package work

/** Store of pending tasks that a kind 19 plugin pairs with its token registry. */
interface TaskStore
