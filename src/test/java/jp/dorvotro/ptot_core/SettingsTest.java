/*
 * Opens SettingActivity over an installed master and a registered user, and presses its controls
 * through their tags. press and click idle the main looper after each click, so posted work
 * finishes before ShadowAlertDialog or the prefs are read. assertOpened checks that another screen
 * was started with CLEAR_TOP and that settings is finishing. Push delivery goes through
 * PushNCMBGcmListenerService after ShadowToast is reset, so a null text means no toast was shown.
 * The refresh test fakes a short master.db and waits for the background refresh to open
 * TitleActivity.
 */
package jp.dorvotro.ptot_core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import jp.dorvotro.stubserver.ExamServer;
import jp.zentara.kokunavi.model.MasterDataHelper;
import jp.zentara.kokunavi.model.ProgressStatusDataHelper;
import jp.zentara.kokunavi.model.UserDataHelper;

/**
 * The settings screen (SettingActivity): the review and study resets, notifications off and
 * on, about, activation, and the master refresh offered after a failed master copy.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    static final String STUDY = ProgressStatusDataHelper.TBL_STUDY;
    static final String REVIEW = ProgressStatusDataHelper.TBL_REVIEW;
    ExamServer server;
    Context context;

    @Before
    public void setUp() {
        server = AppTestSupport.fresh();
        // A valid master is in place before any screen opens, so the refresh button starts hidden.
        AppTestSupport.installMaster();
        AppTestSupport.registerUser();
        context = AppTestSupport.context();
    }

    static SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /** Presses the button with the tag and returns the dialog it shows. */
    static AlertDialog press(SettingActivity s, String tag) {
        AppTestSupport.tagged(s, tag).performClick();
        // Idling lets a dialog that the click posted be shown before the latest dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertOpened(SettingActivity s, Class<?> screen) {
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Masking tests only the CLEAR_TOP bit, so other flags on the intent do not matter.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(s.isFinishing());
    }

    @Test
    public void resetsClearTheirOwnHistory() {
        UserDataHelper user = UserDataHelper.getInstance(context);
        ProgressStatusDataHelper ps = ProgressStatusDataHelper.getInstance(context);
        // Seeds review data (answer status and progress) plus a status in both the review and
        // study tables, so each reset can be shown to clear only its own data.
        user.setAnswerStatus(1, 40113007, 1);
        user.setProgress(1, 5, 1, 1);
        ps.setProgressStatus(REVIEW, 40113007, 1);
        ps.setProgressStatus(STUDY, 40112003, 2);

        SettingActivity s = open();
        AlertDialog d = press(s, "reset");
        assertEquals("復習履歴情報を初期化します。よろしいですか？", shadowOf(d).getMessage().toString());
        // The negative button changes nothing and starts no screen.
        click(d, AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(user.getAnswerStatus(1, 40113007));
        assertNull(shadowOf(s).getNextStartedActivity());

        click(press(s, "reset"), AlertDialog.BUTTON_POSITIVE);
        assertNull(user.getAnswerStatus(1, 40113007));
        // After the reset, progress reads as 0 questions rather than null.
        assertEquals(0, user.getProgress(1).total_question_count);
        assertNull(ps.getProgressStatus(REVIEW, 40113007));
        // The study table is untouched by the review reset.
        assertEquals(2, ps.getProgressStatus(STUDY, 40112003).status);
        assertOpened(s, TitleActivity.class);

        // Puts back the review status that the first reset removed, so the study reset can be
        // shown to keep it.
        ps.setProgressStatus(REVIEW, 40113007, 1);
        // A new screen is needed, because the previous one is finishing.
        s = open();
        d = press(s, "reset_study");
        assertEquals("自習履歴情報を初期化します。よろしいですか？", shadowOf(d).getMessage().toString());
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertNull(ps.getProgressStatus(STUDY, 40112003));
        assertEquals(1, ps.getProgressStatus(REVIEW, 40113007).status);
        assertOpened(s, TitleActivity.class);
    }

    /** Delivers a push message as the mobile backend would; returns the text shown to the user. */
    static String push(String text) {
        // Reset first, so a toast from an earlier push cannot be returned.
        ShadowToast.reset();
        Bundle data = new Bundle();
        data.putString("message", text);
        // Calls onMessageReceived directly with a message bundle holding only "message".
        Robolectric.setupService(PushNCMBGcmListenerService.class).onMessageReceived(new RemoteMessage(data));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void notificationsOffAndOn() {
        SettingActivity s = open();
        AlertDialog d = press(s, "notify");
        // Item 0 enables and item 1 disables; the checked item mirrors the current setting, which
        // starts enabled.
        assertArrayEquals(new CharSequence[]{"有効", "無効"}, shadowOf(d).getItems());
        assertEquals(0, d.getListView().getCheckedItemPosition());
        shadowOf(d).clickOnItem(1);
        // Picking an item closes the dialog without a confirm button.
        assertFalse(d.isShowing());
        // The default of true makes false prove that the setting was written.
        assertFalse(AppTestSupport.prefs().getBoolean("is_notify", true));
        // Null: no toast is shown while notifications are off.
        assertNull(push("新しい試験が配信されました"));

        // A freshly opened screen reads the stored setting, so item 1 is checked.
        d = press(open(), "notify");
        assertEquals(1, d.getListView().getCheckedItemPosition());
        shadowOf(d).clickOnItem(0);
        // The default of false makes true prove that the setting was written.
        assertTrue(AppTestSupport.prefs().getBoolean("is_notify", false));
        assertEquals("新しい試験が配信されました", push("新しい試験が配信されました"));
    }

    @Test
    public void aboutAndActivation() throws Exception {
        SettingActivity s = open();
        AlertDialog d = press(s, "about");
        // The version text is read from the package info, not hard-coded.
        String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        assertEquals("このアプリについて", shadowOf(d).getTitle().toString());
        assertEquals(context.getString(R.string.app_name) + "\nバージョン " + version, shadowOf(d).getMessage().toString());
        // The about dialog leaves the settings screen open.
        assertFalse(s.isFinishing());

        AppTestSupport.tagged(s, "activate").performClick();
        assertOpened(s, ActivateActivity.class);
    }

    @Test
    public void masterRefreshAfterFailedCopy() throws Exception {
        // With a valid master the refresh button is hidden.
        View button = open().findViewById(R.id.master_refresh_button);
        assertEquals(View.GONE, button.getVisibility());

        // what a short copy leaves behind (SplashActivity's initDB): a short file and the error flag
        File db = context.getDatabasePath("master.db");
        // Replaces master.db with 4096 zero bytes, far short of the 500,000-byte size a full copy
        // reaches.
        try (FileOutputStream out = new FileOutputStream(db)) {
            out.write(new byte[4096]);
        }
        // The error flag set to 1 and no stored master_version are what make the screen offer the
        // refresh.
        AppTestSupport.prefs().edit().putInt("master_update_error", 1).remove("master_version").apply();

        SettingActivity s = open();
        button = s.findViewById(R.id.master_refresh_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The refresh runs in the background, so this polls until a screen has been started.
        AppTestSupport.waitFor(() -> shadowOf(s).peekNextStartedActivity() != null);
        assertOpened(s, TitleActivity.class);
        assertEquals("更新されました", ShadowToast.getTextOfLatestToast());
        assertTrue(db.length() >= 500000);
        assertEquals(1, MasterDataHelper.getInstance(context).getVersion());
        assertEquals("1", AppTestSupport.prefs().getString("master_version", ""));
        // The default of -1 makes 0 prove that the flag was written back as cleared.
        assertEquals(0, AppTestSupport.prefs().getInt("master_update_error", -1));
        // A new settings screen hides the button again.
        assertEquals(View.GONE, open().findViewById(R.id.master_refresh_button).getVisibility());
    }
}
