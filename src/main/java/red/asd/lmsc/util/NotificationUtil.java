/*
 * Builds a notification on one fixed channel. On Android 8 and later it first creates that
 * channel, named after the app, if it does not exist yet. The caller still has to post the
 * returned notification.
 */
package red.asd.lmsc.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import red.asd.lmsc.R;

public class NotificationUtil {
    private static final String CHANNEL_ID = "lmsc_notice";

    public static Notification makeNotice(Context context, String title, String text, boolean autoCancel) {
        // Channels exist only from API 26. On older versions NotificationCompat ignores the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A created channel persists, so the lookup limits creation to the first time it is
            // missing.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.applogo)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(autoCancel)
                .build();
    }
}
