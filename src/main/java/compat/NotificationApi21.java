/*
 * Static pass-throughs that hand category, color, lock-screen visibility, public version, sound
 * and people straight to a platform notification builder.
 */
package compat;

import android.app.Notification;
import android.media.AudioAttributes;
import android.net.Uri;

public final class NotificationApi21 {
    public static void setCategory(Notification.Builder builder, String category) {
        builder.setCategory(category);
    }

    public static void setColor(Notification.Builder builder, int color) {
        builder.setColor(color);
    }

    /**
     * Takes one of the Notification.VISIBILITY_* values.
     */
    public static void setVisibility(Notification.Builder builder, int visibility) {
        builder.setVisibility(visibility);
    }

    /**
     * The public version is what a locked screen shows in place of this notification when its
     * visibility is private.
     */
    public static void setPublicVersion(Notification.Builder builder, Notification publicVersion) {
        builder.setPublicVersion(publicVersion);
    }

    public static void setSound(Notification.Builder builder, Uri sound, AudioAttributes attributes) {
        builder.setSound(sound, attributes);
    }

    /**
     * The person is given as a URI string.
     */
    public static void addPerson(Notification.Builder builder, String person) {
        builder.addPerson(person);
    }
}
