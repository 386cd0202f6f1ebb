package compat;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;
import android.window.OnBackInvokedCallback;

import androidx.core.view.ViewPropertyAnimatorCompat;

import actionmode.ModeHandle;

/** The activity-side state that an action mode wrapper shows, fades and clears. */
public class ActivityDelegate {
    public PopupWindow actionModePopup;
    public Window window;
    public Runnable showActionModePopup;
    public View actionModeView;
    public ViewPropertyAnimatorCompat fadeAnim;
    public Object appCompatCallback;
    public ModeHandle actionMode;
    public ViewGroup subDecor;
    /** Registered on the window while an action mode takes the back gesture. */
    public OnBackInvokedCallback backCallback;

    /** Once no action mode is up, back goes to the window's default handling again (API 33+). */
    public void updateBackInvokedCallbackState() {
        // A running mode keeps the callback; calling again after unregistering does nothing.
        if (Build.VERSION.SDK_INT >= 33 && actionMode == null && backCallback != null) {
            window.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
            // Nulled so a later call cannot unregister the same callback twice.
            backCallback = null;
        }
    }
}
