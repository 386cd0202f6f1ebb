package setup;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * The VPN status channel: low importance and silent, since it only shows that the tunnel is up.
 */
public final class VpnChannelSetup {
    // Nothing has to be set up before the channel is made on the API levels that reach here.
    public static void prepare() {
    }

    public static NotificationChannel createChannel() {
        // Needs API 26. Once registered under this id, the user's settings win over a changed
        // importance here.
        return new NotificationChannel("vpn_service_channel", "VPN", NotificationManager.IMPORTANCE_LOW);
    }

    public static void applyDescription(NotificationChannel channel) {
        channel.setDescription("VPN connection status");
    }

    public static void applyBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void applyLights(NotificationChannel channel) {
        channel.enableLights(false);
    }

    public static void applyVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static void applySound(NotificationChannel channel) {
        // A null sound and null attributes leave the channel silent.
        channel.setSound(null, null);
    }
}
