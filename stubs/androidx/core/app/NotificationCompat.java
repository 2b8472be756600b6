// Stand-in for AndroidX's NotificationCompat: hands on to android.app.Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

@SuppressWarnings("deprecation")
public final class NotificationCompat {
    public static final int PRIORITY_DEFAULT = Notification.PRIORITY_DEFAULT;
    public static final int PRIORITY_MAX = Notification.PRIORITY_MAX;
    public static final String CATEGORY_ALARM = Notification.CATEGORY_ALARM;
    public static final String CATEGORY_MESSAGE = Notification.CATEGORY_MESSAGE;
    public static final int DEFAULT_VIBRATE = Notification.DEFAULT_VIBRATE;
    public static final int DEFAULT_LIGHTS = Notification.DEFAULT_LIGHTS;

    private NotificationCompat() {
    }

    public static class BigTextStyle {
        final Notification.BigTextStyle style = new Notification.BigTextStyle();

        public BigTextStyle bigText(CharSequence text) {
            style.bigText(text);
            return this;
        }
    }

    public static class Builder {
        private final Notification.Builder b;

        /**
         * This uses the platform's two-argument constructor, which exists only from API 26,
         * whereas AndroidX's builder also works on older versions.
         */
        public Builder(Context context, String channelId) {
            b = new Notification.Builder(context, channelId);
        }

        public Builder setSmallIcon(int icon) { b.setSmallIcon(icon); return this; }
        public Builder setColor(int argb) { b.setColor(argb); return this; }
        public Builder setContentTitle(CharSequence title) { b.setContentTitle(title); return this; }
        public Builder setContentText(CharSequence text) { b.setContentText(text); return this; }
        public Builder setStyle(BigTextStyle style) { b.setStyle(style.style); return this; }
        public Builder setPriority(int priority) { b.setPriority(priority); return this; }
        public Builder setCategory(String category) { b.setCategory(category); return this; }
        public Builder setDefaults(int defaults) { b.setDefaults(defaults); return this; }
        public Builder setAutoCancel(boolean autoCancel) { b.setAutoCancel(autoCancel); return this; }
        public Builder setContentIntent(PendingIntent intent) { b.setContentIntent(intent); return this; }

        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            b.addAction(icon, title, intent);
            return this;
        }

        public Notification build() {
            return b.build();
        }
    }
}
