package compat;

import android.app.PendingIntent;
import android.os.Bundle;

import androidx.core.graphics.drawable.IconCompat;

/**
 * The VPN notification's Disconnect action; icon stays null until the builder makes it from
 * iconRes.
 */
public final class NotificationAction {
    public IconCompat icon;
    /**
     * Defaults: the platform close icon and a fixed English title.
     */
    public int iconRes = android.R.drawable.ic_menu_close_clear_cancel;
    public CharSequence title = "Disconnect";
    public PendingIntent actionIntent;
    public Bundle extras;
    public boolean allowGeneratedReplies;
    public boolean showsUserInterface;

    /**
     * Only the intent varies; every other field keeps its default.
     */
    public NotificationAction(PendingIntent actionIntent) {
        this.actionIntent = actionIntent;
    }
}
