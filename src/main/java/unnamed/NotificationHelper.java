/*
 * Both static hooks have empty bodies, so calling them in any order, or more than once, has no
 * effect.
 */
package unnamed;

import android.app.NotificationChannel;

/**
 * Hooks around the notification channel's creation. The service itself creates the channel with
 * NotificationManager, so neither hook has anything left to do.
 */
public final class NotificationHelper {

    private NotificationHelper() {
    }

    public static void prepare() {
    }

    public static void register(NotificationChannel channel) {
    }
}
