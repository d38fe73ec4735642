/*
 * Static wrappers for framework calls added in API 26 and 33, so that each call sits behind the
 * caller's version check. None of them checks the level itself, and on an older device the call
 * fails at runtime. The notification builder and the channel both take AtlasVpnService.CHANNEL_ID,
 * so a notification built here is posted to the channel made here.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.atlas.app.service.AtlasVpnService;

/**
 * Calls that need a newer API level than the app's minimum; callers check the level first.
 */
public final class CompatHelper {

    private CompatHelper() {
    }

    /** API 33: the state broadcast is limited to this package, so the receiver is not exported. */
    public static void registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /** API 26. */
    public static void startForegroundServiceCompat(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    /** API 26. */
    public static Notification.Builder createBuilder(Context context) {
        return new Notification.Builder(context, AtlasVpnService.CHANNEL_ID);
    }

    /** API 26. */
    public static NotificationChannel createChannel(String name) {
        return new NotificationChannel(AtlasVpnService.CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
    }

    /** API 26: a quiet status channel. */
    public static void configureChannel(NotificationChannel channel) {
        // These settings must be applied before the channel is registered with
        // NotificationManager, because after that the app can no longer change a channel's sound
        // or vibration.
        channel.setShowBadge(false);
        // A null sound URI with null attributes gives the channel no sound at all, on top of
        // IMPORTANCE_LOW.
        channel.setSound(null, null);
        channel.enableVibration(false);
    }
}
