/*
 * Keeps the app in the foreground while it runs and posts an alert when the user removes the app's
 * task, if that alert is enabled. Each start request calls startForeground, which posts a silent,
 * low-priority notification built by buildNotification. buildNotification also builds the alert
 * variant, which onTaskRemoved posts through sendAlarmNotification. On Android O and newer, each
 * variant first registers its notification channel with the system. The service then stops itself
 * after handling task removal.
 */
package com.belvovio.ddna.controller.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.belvovio.ddna.HomeActivity;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.PrefUtils;

public class AppKilledService extends Service {

    /**
     * Foreground notification id. startForeground rejects an id of zero, and this id is kept apart
     * from the alert's id 555 so the two notifications do not replace each other.
     */
    private static final int ID_SERVICE = -110;
    private static final String FIND_ME_NOT_EXECUTING_CHANNEL_ID = "FIND_ME_NOT_EXECUTING_CHANNEL_ID";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground();
        // START_NOT_STICKY: if the system kills the service, it is not recreated until something
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service; it only works through start
        // requests.
        return null;
    }

    private void startForeground() {
        // Uses the plain variant with empty text: no title, no tap action and no sound.
        startForeground(ID_SERVICE, buildNotification("", false));
    }

    private Notification buildNotification(String text, boolean isNotificationAlarm) {
        String channelId = "";
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26 (O), so older versions skip channel
        // creation.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            channelId = createNotificationChannel(notificationManager, isNotificationAlarm);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);

        Notification notification;
        if (isNotificationAlarm) {
            String title = getApplicationContext().getResources().getString(R.string.findMe_title);
            Intent resultIntent = new Intent(getApplicationContext(), HomeActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing HomeActivity to the front, closing the
            // activities above it, instead of stacking a new copy.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent;

            // FLAG_IMMUTABLE is added only from API 23, the first level that defines it.
            // FLAG_UPDATE_CURRENT refreshes a pending intent that already matches request code 0.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, 0);
            }
            notification = notificationBuilder
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setContentText(text)
                    .setContentTitle(title)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .build();
            // Sound, vibration and auto-cancel are set on the built notification, adding to what
            // the builder already set.
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        } else {
            notification = notificationBuilder
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setContentText(text)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .build();
        }

        return notification;
    }

    private String createNotificationChannel(NotificationManager notificationManager, boolean isNotificationAlarm) {
        String notificationChannelId = "notification_Channel";

        if (isNotificationAlarm) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // The user-visible name of the channel.
                CharSequence name = "FindME Not Executing";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(FIND_ME_NOT_EXECUTING_CHANNEL_ID, name, importance);
                // Configure the notification channel.
                mChannel.setImportance(importance);
                notificationManager.createNotificationChannel(mChannel);
            }
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // The user-visible name of the channel.
                CharSequence name = "FindME Enabled";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel =
                        new NotificationChannel(notificationChannelId, name, importance);
                // Configure the notification channel.
                mChannel.setImportance(importance);
                // On a secure lock screen, a private channel hides the notification's content.
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        return notificationChannelId;
    }

    private void sendAlarmNotification(String text) {
        Notification notification = buildNotification(text, true);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Reusing id 555 means a newer alert replaces an earlier one still on screen, instead of
        // piling up.
        notificationManager.notify(555, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The alert is posted only when the find-me toggle is on and a profile key is stored.
        // Otherwise the service just stops.
        if (PrefUtils.getToggleStatusFindMeYourSmartphone()) {
            if (PrefUtils.getDDNAKeyProfile() != null) {
                sendAlarmNotification(getApplicationContext().getResources().getString(R.string.findMe_alertMessage));
            }
        }
        // Stops the service after any alert is posted, so the foreground notification goes away
        // with it.
        stopSelf();
    }
}
