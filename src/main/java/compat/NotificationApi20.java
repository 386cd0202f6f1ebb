/*
 * Static pass-throughs to the platform notification builders, with no state: each method hands its
 * arguments straight to the builder call of the same name.
 */
package compat;

import android.app.Notification;
import android.os.Bundle;

public final class NotificationApi20 {
    /**
     * The bundle is added to the action's extras, so it travels with the built action.
     */
    public static void addExtras(Notification.Action.Builder builder, Bundle extras) {
        builder.addExtras(extras);
    }

    public static void addAction(Notification.Builder builder, Notification.Action action) {
        builder.addAction(action);
    }

    public static Notification.Action buildAction(Notification.Action.Builder builder) {
        return builder.build();
    }

    public static void setLocalOnly(Notification.Builder builder, boolean localOnly) {
        builder.setLocalOnly(localOnly);
    }

    public static void setGroup(Notification.Builder builder, String group) {
        builder.setGroup(group);
    }

    /**
     * Notifications in one group are ordered by this key, compared as strings.
     */
    public static void setSortKey(Notification.Builder builder, String sortKey) {
        builder.setSortKey(sortKey);
    }

    /**
     * With true, this notification becomes the summary that stands for its whole group.
     */
    public static void setGroupSummary(Notification.Builder builder, boolean summary) {
        builder.setGroupSummary(summary);
    }
}
