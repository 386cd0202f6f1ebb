package compat;

import actionmode.ModeHandle;

/** Told by the activity delegate when its action mode has ended. */
public interface ActionModeListener {
    /**
     * Receives the mode that has just ended.
     */
    void onSupportActionModeFinished(ModeHandle mode);
}
