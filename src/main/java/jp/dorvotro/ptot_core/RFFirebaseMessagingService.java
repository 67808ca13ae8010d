/*
 * Turns incoming push messages into one system notification and forwards refreshed push tokens to
 * the backend. A data-only message makes sure the channel exists and takes both title and text
 * from the "alert" field of the JSON stored under "data". A notification message copies its title
 * and body instead. The notification opens SplashActivity when tapped and is posted under a fixed
 * id, so a newer message replaces the one shown. A token refresh is posted with the stored
 * credentials, but only when a validated user and a network connection exist.
 */
package jp.dorvotro.ptot_core;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jp.zentara.kokunavi.model.ExamDataHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class RFFirebaseMessagingService extends FirebaseMessagingService {

    HttpRequestAsyncTask m_httpAsyncTask;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("###", "+++++++++++onMessageReceived++++++++++++");
        super.onMessageReceived(remoteMessage);

        Log.d("###onMsg###", "From: " + remoteMessage.getFrom());

        String title = "";
        String body = "";
        // Only data-only messages create the channel here; registering a channel whose id already
        // exists does not add a second one.
        if (remoteMessage.getNotification() == null) {
            createNotificationChannel();
            String message = remoteMessage.getData().get("data");
            if (message != null) {
                // Title and text both come from the same "alert" key. If the payload is missing or
                // malformed, or the key is absent, both stay empty strings and the notification is
                // still built.
                try {
                    JSONObject json = new JSONObject(message);
                    title = json.getString("alert");
                    body = json.getString("alert");
                } catch (JSONException e) {
                }
            }
            Log.d("###", "Message DATA: " + message);
        } else {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
        }
        // This must be the same resource id that createNotificationChannel registers, so both
        // paths post to one channel.
        String CHANNEL_ID = getString(R.string.channel_id);

        NotificationCompat.Builder notificationCompat =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        notificationCompat.setContentTitle(title);
        notificationCompat.setContentText(body);
        ApplicationInfo ai = null;
        // GET_META_DATA is needed for ai.metaData to be filled. A lookup of the app's own package
        // that fails is rethrown unchecked.
        try {
            ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException(e);
        }

        // the manifest's smallIcon value is read, but the bundled drawables are used
        int id = R.drawable.lp_ic_alpha_icon;
        ai.metaData.getInt("smallIcon");
        notificationCompat.setSmallIcon(id);
        id = R.drawable.icon;

        ai.metaData.getInt("smallIcon");
        notificationCompat.setLargeIcon(BitmapFactory.decodeResource(getResources(), id));
        // The same drawable serves as large icon and big picture. bigLargeIcon(null) hides the
        // large icon while the notification is expanded.
        notificationCompat.setStyle(
                new NotificationCompat.BigPictureStyle()
                        .bigPicture(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
                        .bigLargeIcon(null));
        notificationCompat.setColor(getResources().getColor(R.color.title_color));
        // Request code 11 with FLAG_UPDATE_CURRENT reuses one PendingIntent across messages.
        // Recent platform levels require an explicit mutability flag.
        notificationCompat.setContentIntent(PendingIntent.getActivity(this, 11,
                new Intent(this, SplashActivity.class),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManagerCompat manager = NotificationManagerCompat.from(getApplicationContext());
        // Without the POST_NOTIFICATIONS grant the message is dropped with nothing logged.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED) {
            // The constant id 111 means a new message replaces the current notification rather
            // than stacking.
            manager.notify(111, notificationCompat.build());
            Log.d("###", "+++++++++++manager.notify++++++++++++");
        }
    }

    /**
     * Registers the channel at default importance, named from resources, under the id the builder
     * uses.
     */
    private void createNotificationChannel() {
        String CHANNEL_ID = getString(R.string.channel_id);
        CharSequence name = getString(R.string.channel_name);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);

    }

    @Override
    public void onNewToken(String token) {
        Log.d("###", "Refreshed token: " + token);
        // The token is sent once; if the preconditions below fail, it is not stored or retried.
        saveDeviceTokenToServer(token);
    }

    private void saveDeviceTokenToServer(String token) {
        Log.e("###saveDeviveTokenToServer", "GETTOKEN");
        // Returns quietly when there is no validated user or no connection.
        if (!Util.validated_user(this)) {
            return;
        }
        if(!HttpRequest.isOnline(this)) {
            return;
        }

        ExamDataHelper.getInstance(this).getLatestExam();

        // These are the package-named private preferences that the activities also read. Missing
        // keys become empty strings.
        SharedPreferences setting = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(),
                MODE_PRIVATE);
        try {
            JSONObject postJson = new JSONObject();
            // Both system_id and user_id carry the stored user id.
            postJson.put("system_id", setting.getString("user_id", ""));
            postJson.put("user_id", setting.getString("user_id", ""));
            postJson.put("password", setting.getString("password", ""));
            postJson.put("device_token", token);

            HttpRequest httpRequest = new HttpRequest(this);
            httpRequest.postRequest("setDeviceToken.php", postJson, 0);

        } catch (Exception e2) {
            Log.e("###", e2.toString());
            return;
        }
    }
}
