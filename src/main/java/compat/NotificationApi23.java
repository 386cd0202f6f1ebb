/*
 * Static pass-throughs to the platform builders that take an Icon object rather than a resource
 * id.
 */
package compat;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.drawable.Icon;

public final class NotificationApi23 {
    public static void setLargeIcon(Notification.Builder builder, Icon icon) {
        builder.setLargeIcon(icon);
    }

    /**
     * Returns a new action builder, which the caller fills in and then builds.
     */
    public static Notification.Action.Builder createActionBuilder(Icon icon, CharSequence title, PendingIntent intent) {
        return new Notification.Action.Builder(icon, title, intent);
    }
}
