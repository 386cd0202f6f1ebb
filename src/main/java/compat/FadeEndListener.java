package compat;

import android.view.View;

import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

import app.plugin.channel.PlatformChannelPlugin;

/** Animation end handler for a plugin; only kind 2 (action mode fade-out) is built. */
public final class FadeEndListener extends ViewPropertyAnimatorListenerAdapter {
    private final PlatformChannelPlugin plugin;

    public FadeEndListener(int kind, PlatformChannelPlugin plugin) {
        this.plugin = plugin;
    }

    /** The faded mode view and its popup are hidden and the finished animation dropped from the delegate. */
    @Override
    public void onAnimationEnd(View view) {
        // The plugin's secondary must be the delegate whose mode view was faded.
        ActivityDelegate delegate = (ActivityDelegate) plugin.secondary;
        delegate.actionModeView.setVisibility(View.GONE);
        if (delegate.actionModePopup != null) {
            delegate.actionModePopup.dismiss();
        }
        // Detached before the reference is dropped, so the animator no longer holds this listener.
        delegate.fadeAnim.setListener(null);
        delegate.fadeAnim = null;
    }
}
