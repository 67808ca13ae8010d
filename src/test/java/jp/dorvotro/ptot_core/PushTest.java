/*
 * Robolectric tests for the push paths, run as a registered user. RFFirebaseMessagingService posts
 * notification 111 and uploads new device tokens. PushNCMBGcmListenerService shows a toast and a
 * notification, or unregisters when the user is a guest. PushDialogActivity hands a "push" flag
 * through SplashActivity and TitleActivity to the exam list. The tests grant or deny
 * POST_NOTIFICATIONS on the shadow application, set preferences, or clear them to turn the user
 * into a guest mid-test, so that each branch runs on the same service instance.
 */
package jp.dorvotro.ptot_core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import jp.dorvotro.stubserver.ExamServer;
import jp.dorvotro.takudrill_ns_app.PushDialogActivity;

/** The two push handlers and the push dialog's way to the exam list. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * These three fields are set in setUp and shared by every test in the class.
     */
    ExamServer server;
    Application app;
    NotificationManager notifications;

    @Before
    public void setUp() {
        server = AppTestSupport.fresh();
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
        // Every test starts as a registered user; clearing the preferences later makes a guest.
        AppTestSupport.registerUser();
    }

    @Test
    public void firebaseMessagesPostNotification111OnlyWhenAllowed() {
        // setupService creates the service and runs onCreate before messages are fed to it.
        RFFirebaseMessagingService service = Robolectric.setupService(RFFirebaseMessagingService.class);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A data message: the JSON under "data" has an "alert" value, which becomes both the
        // notification title and its text.
        service.onMessageReceived(new RemoteMessage(data("data", "{\"alert\":\"新しいテストが配信されました\"}")));
        Notification shown = shadowOf(notifications).getNotification(111);
        assertEquals("新しいテストが配信されました", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("新しいテストが配信されました", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Posted on the channel named by R.string.channel_id; tapping it opens SplashActivity.
        assertEquals(app.getString(R.string.channel_id), shown.getChannelId());
        assertEquals(SplashActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // a notification message replaces it under the same id
        service.onMessageReceived(new RemoteMessage(data("from", "sender"), "お知らせ", "第4回のテストが届きました"));
        // A size of 1 shows that the second message replaced id 111 rather than adding a second
        // notification.
        assertEquals(1, shadowOf(notifications).size());
        shown = shadowOf(notifications).getNotification(111);
        assertEquals("お知らせ", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("第4回のテストが届きました", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Notifications are cleared before the permission is denied, so a size of 0 afterwards
        // proves nothing new was posted.
        notifications.cancelAll();
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.onMessageReceived(new RemoteMessage(data("data", "{\"alert\":\"届かない\"}")));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void newTokenUploadedForRegisteredUserOnly() {
        RFFirebaseMessagingService service = Robolectric.setupService(RFFirebaseMessagingService.class);
        service.onNewToken("token-1");
        // The upload sends the stored user_id and password together with the new token.
        JsonObject sent = server.received("setDeviceToken.php").get(0);
        assertEquals(ExamServer.USER_ID, sent.get("user_id").getAsString());
        assertEquals(ExamServer.PASSWORD, sent.get("password").getAsString());
        assertEquals("token-1", sent.get("device_token").getAsString());

        // Clearing the preferences leaves no registered user, so token-2 is not uploaded and the
        // count stays at 1.
        AppTestSupport.prefs().edit().clear().apply();
        service.onNewToken("token-2");
        assertEquals(1, server.received("setDeviceToken.php").size());
    }

    @Test
    public void ncmbListenerShowsMessageForRegisteredUserAndDropsItOtherwise() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PushNCMBGcmListenerService service = Robolectric.setupService(PushNCMBGcmListenerService.class);
        // The "message" value appears as a toast and as the notification text.
        service.onMessageReceived(new RemoteMessage(data("message", "テストが届きました")));
        assertEquals("テストが届きました", ShadowToast.getTextOfLatestToast());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("テストが届きました", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The small icon is the lp_ic_alpha_icon drawable.
        assertEquals(R.drawable.lp_ic_alpha_icon, shown.getSmallIcon().getResId());

        // notifications turned off in the settings: no dialog, the notification still comes
        AppTestSupport.prefs().edit().putBoolean("is_notify", false).apply();
        notifications.cancelAll();
        service.onMessageReceived(new RemoteMessage(data("message", "二通目")));
        // With is_notify false the toast count stays at 1, so no new toast was shown, yet one
        // notification was still posted.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(1, shadowOf(notifications).size());

        // Cleared preferences mean a guest: no toast and no notification.
        AppTestSupport.prefs().edit().clear().apply();
        notifications.cancelAll();
        service.onMessageReceived(new RemoteMessage(data("message", "登録前")));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(0, shadowOf(notifications).size());
        // For a guest the service starts a service with the c2dm UNREGISTER action.
        assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void pushDialogLeadsThroughSplashAndTitleToExamList() {
        // The dialog finishes at once and starts the splash screen with push=true.
        PushDialogActivity dialog = Robolectric.buildActivity(PushDialogActivity.class).setup().get();
        assertTrue(dialog.isFinishing());
        Intent splashIntent = shadowOf(dialog).getNextStartedActivity();
        assertTrue(splashIntent.getBooleanExtra("push", false));

        SplashActivity splash = AppTestSupport.start(splashIntent);
        // Waits until the splash screen has stored "master_version", then idles the main looper 5
        // seconds so that its delayed start of the next screen runs.
        AppTestSupport.waitFor(() -> AppTestSupport.prefs().contains("master_version"));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        AppTestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent titleIntent = shadowOf(splash).getNextStartedActivity();
        assertEquals(TitleActivity.class.getName(), titleIntent.getComponent().getClassName());
        // The splash screen passes push on to the title screen and removes the extra from its own
        // intent.
        assertTrue(titleIntent.getBooleanExtra("push", false));
        assertFalse(splash.getIntent().hasExtra("push"));

        TitleActivity title = AppTestSupport.start(titleIntent);
        // Because of the push extra, the title screen started the exam list right away.
        ExamlistActivity exams = AppTestSupport.start(shadowOf(title).getNextStartedActivity());
        AppTestSupport.waitFor(() -> ((ListView) exams.findViewById(R.id.listview)).getAdapter() != null);
        // The exam list shows the 3 exams served by the stub server.
        assertEquals("テスト(3件)", ((TextView) exams.findViewById(R.id.title_text)).getText().toString());
        // The title screen also removed push from its own intent.
        assertFalse(title.getIntent().hasExtra("push"));
    }

    /**
     * Builds a one-entry Bundle used as the message data in each RemoteMessage.
     */
    private static Bundle data(String key, String value) {
        Bundle b = new Bundle();
        b.putString(key, value);
        return b;
    }
}
