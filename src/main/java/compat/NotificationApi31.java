/*
 * Hands an action builder the flag that requires unlocking the device before the action's intent
 * fires.
 */
package compat;

import android.app.Notification;

public final class NotificationApi31 {
    public static void setAuthenticationRequired(Notification.Action.Builder builder, boolean required) {
        builder.setAuthenticationRequired(required);
    }
}
