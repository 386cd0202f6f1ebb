/*
 * Static pass-throughs that set reply-related options on a platform notification or action
 * builder.
 */
package compat;

import android.app.Notification;

public final class NotificationApi24 {
    public static void setAllowGeneratedReplies(Notification.Action.Builder builder, boolean allow) {
        builder.setAllowGeneratedReplies(allow);
    }

    /**
     * The history is shown as the inputs already sent.
     */
    public static void setRemoteInputHistory(Notification.Builder builder, CharSequence[] history) {
        builder.setRemoteInputHistory(history);
    }
}
