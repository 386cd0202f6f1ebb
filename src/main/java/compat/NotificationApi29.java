/*
 * Static pass-throughs for contextual actions, system-suggested actions and bubble metadata on the
 * platform builders.
 */
package compat;

import android.app.Notification;

public final class NotificationApi29 {
    public static void setContextual(Notification.Action.Builder builder, boolean contextual) {
        builder.setContextual(contextual);
    }

    /**
     * With false, the system adds no generated contextual actions of its own to this notification.
     */
    public static void setAllowSystemGeneratedContextualActions(Notification.Builder builder, boolean allow) {
        builder.setAllowSystemGeneratedContextualActions(allow);
    }

    public static void setBubbleMetadata(Notification.Builder builder, Notification.BubbleMetadata data) {
        builder.setBubbleMetadata(data);
    }
}
