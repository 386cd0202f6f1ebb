package actionmode

/** A running action mode, as handed to its [ActionModeCallback]. */
interface ModeHandle
