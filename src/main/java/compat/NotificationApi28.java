/*
 * Hands an action's semantic type, one of the SEMANTIC_ACTION_* values, to the platform builder.
 */
package compat;

import android.app.Notification;

public final class NotificationApi28 {
    public static void setSemanticAction(Notification.Action.Builder builder, int semanticAction) {
        builder.setSemanticAction(semanticAction);
    }
}
