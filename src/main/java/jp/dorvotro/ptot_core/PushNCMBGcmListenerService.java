/*
 * Receives push messages through the NIFCLOUD mobile backend Firebase messaging service and styles
 * the notifications built from them. onMessageReceived initializes NCMB with keys from
 * TakudrillConst, then checks Util.validated_user: a user who fails is unregistered from push and
 * the message is dropped. Otherwise a dialog push is shown when the "is_notify" preference allows
 * it, and the message is then handed to the superclass. notificationSettings adjusts the
 * superclass builder's icons and accent color.
 */
package jp.dorvotro.ptot_core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.nifcloud.mbaas.core.NCMB;
import com.nifcloud.mbaas.core.NCMBDialogPushConfiguration;
import com.nifcloud.mbaas.core.NCMBFirebaseMessagingService;
import com.nifcloud.mbaas.core.NCMBPush;

public class PushNCMBGcmListenerService extends NCMBFirebaseMessagingService {

    /**
     * Shared by every instance of the service; its display type is set to 1 before each dialog
     * push.
     */
    static NCMBDialogPushConfiguration dialogPushConfiguration = new NCMBDialogPushConfiguration();

    StackTraceElement[] ste = null;

    @Override
    public NotificationCompat.Builder notificationSettings(Bundle inData) {
        Log.d("#####", "notificationSettings");
        NotificationCompat.Builder builder = super.notificationSettings(inData);

        int id;
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = getPackageManager().getApplicationInfo(
                    this.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // The app looks up its own package here, so the checked exception is rethrown
            // unchecked.
            throw new IllegalArgumentException(e);
        }

        // getInt returns 0 when the "smallIcon" key is absent, and 0 selects the bundled fallback
        // on the next line.
        id = applicationInfo.metaData.getInt("smallIcon");

        // For example, metadata 0 gives R.drawable.icon as the large icon, while a non-zero value
        // is used directly as the resource id.
        int iconId = id == 0 ? R.drawable.icon  : id;
        // Despite the metadata key's name, the small icon is fixed and the metadata only picks the
        // large icon.
        int smallIcon = R.drawable.lp_ic_alpha_icon;
        int smallIconColor = getResources().getColor(R.color.title_color);
        builder.setSmallIcon(smallIcon);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), iconId));
        builder.setColor(smallIconColor);

        return builder;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d("#####", "onMessageReceived");
        Bundle inData = getBundleFromRemoteMessage(message);

        // Initialization runs on every message so that later NCMB calls have keys even in a
        // freshly started process.
        TakudrillConst constants = new TakudrillConst(this.getApplicationContext());
        NCMB.initialize(this.getApplicationContext(),
                constants.MOBILE_BACKEND_APPLICATION_KEY,
                constants.MOBILE_BACKEND_CLIENT_KEY);

        // For a user who fails validation, an unregister request goes to Google Play services and
        // the superclass never sees the message.
        if (!Util.validated_user(this)) {
            Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
            unregIntent.setPackage("com.google.android.gms");
            unregIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            startService(unregIntent);
            return;
        }

        SharedPreferences pref = this.getApplicationContext().getSharedPreferences(this.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        // Notifications count as enabled when the preference was never stored.
        boolean isNotify = pref.getBoolean("is_notify", true);
        if (isNotify) {
            dialogPushConfiguration.setDisplayType(1);
            NCMBPush.dialogPushHandler(this, inData, dialogPushConfiguration);
        }

        // Runs whether or not the dialog was shown.
        super.onMessageReceived(message);
    }

}
