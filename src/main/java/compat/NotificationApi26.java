/*
 * Static pass-throughs for notification channels, badges, shortcuts, timeouts and group alerts on
 * the platform builder.
 */
package compat;

import android.app.Notification;
import android.content.Context;

public final class NotificationApi26 {
    /**
     * The builder is bound to the channel with this id, and that channel's settings apply to the
     * notification.
     */
    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static void setBadgeIconType(Notification.Builder builder, int type) {
        builder.setBadgeIconType(type);
    }

    public static void setSettingsText(Notification.Builder builder, CharSequence text) {
        builder.setSettingsText(text);
    }

    public static void setShortcutId(Notification.Builder builder, String shortcutId) {
        builder.setShortcutId(shortcutId);
    }

    /**
     * The system cancels the notification once durationMs milliseconds have passed, unless it is
     * already gone.
     */
    public static void setTimeoutAfter(Notification.Builder builder, long durationMs) {
        builder.setTimeoutAfter(durationMs);
    }

    /**
     * Takes one of the Notification.GROUP_ALERT_* values.
     */
    public static void setGroupAlertBehavior(Notification.Builder builder, int behavior) {
        builder.setGroupAlertBehavior(behavior);
    }
}
