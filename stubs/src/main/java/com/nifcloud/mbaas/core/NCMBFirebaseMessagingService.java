/*
 * Stand-in for com.nifcloud.mbaas.core.NCMBFirebaseMessagingService of the NIFCLOUD mobile backend
 * SDK, which no registry here serves and whose push service no machine here can reach. It extends
 * the Firebase Cloud Messaging stand-in's service and holds only the members this app calls.
 *
 * onMessageReceived posts the notification that notificationSettings builds, under the fixed id 1
 * on the channel R.string.channel_id (made if missing, named R.string.channel_name), and only when
 * POST_NOTIFICATIONS is granted. Its title is the data's "title" entry (else its text), its text
 * the message text that NCMBPush reads (the "message" entry, else the "alert" of the JSON in
 * "data").
 */
package com.nifcloud.mbaas.core;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.dorvotro.ptot_core.R;

public class NCMBFirebaseMessagingService extends FirebaseMessagingService {

    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        NotificationCompat.Builder builder = notificationSettings(getBundleFromRemoteMessage(message));
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists changes nothing.
        manager.createNotificationChannel(new NotificationChannel(getString(R.string.channel_id),
                getString(R.string.channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED) {
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, builder.build());
        }
    }

    /** The message's data, one String entry for each data entry. */
    public Bundle getBundleFromRemoteMessage(RemoteMessage message) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    public NotificationCompat.Builder notificationSettings(Bundle pushData) {
        String text = NCMBPush.messageText(pushData);
        return new NotificationCompat.Builder(this, getString(R.string.channel_id))
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(pushData.getString("title", text))
                .setContentText(text);
    }
}
