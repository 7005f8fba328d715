package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Stand-in for the support library's notification compat class, under the shrunk names that
 * BGService calls. No served package holds these names. Class c is the notification builder: it
 * hands each call on to android.app.Notification.Builder.
 */
public class z {

    public static class c {
        private final Notification.Builder builder;

        public c(Context context, String channelId) {
            // Channels exist from API 26; before that the id is not used.
            builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(context, channelId)
                    : new Notification.Builder(context);
        }

        /** Content title. */
        public c a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Content text. */
        public c b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Priority, for versions before channels. */
        public c b(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** Small icon. */
        public c a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Ongoing. */
        public c a(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        /** Content intent. */
        public c a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Builds the notification. */
        public Notification a() {
            return builder.build();
        }
    }
}
