/*
 * Receives Firebase Cloud Messaging messages and posts each payload's text as a notification whose
 * tap opens dordetorCoreKit. A notification payload also sets a "hasMessage" flag in the
 * "Preference" store, while a data payload only shows its "body" value. Every post uses
 * notification id 1, so a newer message replaces the one on screen.
 */
package com.dordetor.softstarsdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Turns incoming FCM messages into a single system notification that opens dordetorCoreKit.
 */
public class SDKFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Assigned only when a message with a notification payload arrives.
     */
    private SharedPreferences preferences;

    /**
     * A message with both payloads calls showNotification twice; the second call replaces the
     * first because both use id 1.
     */
    @Override
    public void onMessageReceived(RemoteMessage pRemoteMessage) {
        // Check if message contains a data payload.
        if (pRemoteMessage.getData().size() > 0) {
            // If the data has no "body" key, the notification is posted with null text.
            String body = pRemoteMessage.getData().get("body");
            showNotification(body);

        }

        // Check if message contains a notification payload.
        if (pRemoteMessage.getNotification() != null) {
            // The flag is stored before the notification is shown.
            this.preferences = getSharedPreferences("Preference", MODE_PRIVATE);
            this.preferences.edit().putBoolean("hasMessage", true).apply();
            showNotification(pRemoteMessage.getNotification().getBody());

        }
    }

    private void showNotification(String pStrMessage) {
        // CLEAR_TOP: if dordetorCoreKit is already in the task, the activities above it are
        // cleared.
        Intent intent = new Intent(this, dordetorCoreKit.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT gives a pending intent that can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,PendingIntent.FLAG_ONE_SHOT);
        ApplicationInfo applicationInfo = this.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // Uses the app's label resource, or the plain label text when labelRes is 0.
        String strTitle = ((stringId == 0) ? applicationInfo.nonLocalizedLabel.toString():this.getString(stringId));

        // Looked up by name; gives 0 if no "icon_notification" drawable exists.
        int iconId = this.getResources().getIdentifier("icon_notification","drawable",this.getPackageName());


        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // for oreo
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // This id has to match the one given to the builder. Creating a channel that already
            // exists leaves its settings unchanged, so repeating this for each message is
            // harmless.
            String channelId = "channel-01";
            String channelName = "Channel Name";
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // From Android O on, the channel's importance governs the alert; the priority and defaults
        // set here take effect on older versions.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "channel-01")
                .setSmallIcon(iconId)
                .setContentTitle(strTitle)
                .setContentText(pStrMessage)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setSound(defaultSoundUri)
                .setDefaults(Notification.DEFAULT_ALL) // 支援震動
                .setContentIntent(pendingIntent);

        notificationManager.notify(1, notificationBuilder.build());

    }
}
