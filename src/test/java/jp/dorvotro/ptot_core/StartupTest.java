/*
 * Covers start-up: SplashActivity's master copy and routing, ActivateActivity's form and server
 * call, and ErrorActivity's buttons for each code, each against a fresh stub server.
 * AppTestSupport.runSplash returns the intent the splash starts, and the tests check its target
 * and extras, the prefs written and what the server received. activate fills the form, presses the
 * button and dismisses the Play services dialog with 無視 before idling the looper. Server calls may
 * finish later, so waitFor polls for their effects. ShadowLooper.idleMainLooper(5, SECONDS) moves
 * the clock past the 5-second wait, so delayed navigation fires or is shown not to.
 */
package jp.dorvotro.ptot_core;

import static jp.dorvotro.ptot_core.AppTestSupport.context;
import static jp.dorvotro.ptot_core.AppTestSupport.prefs;
import static jp.dorvotro.ptot_core.AppTestSupport.tagged;
import static jp.dorvotro.ptot_core.AppTestSupport.texts;
import static jp.dorvotro.ptot_core.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.dorvotro.stubserver.ExamServer;
import jp.zentara.kokunavi.model.MasterDataHelper;
import jp.zentara.kokunavi.model.UserDataHelper;

/** SplashActivity, ActivateActivity and ErrorActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    ExamServer server;

    @Before
    public void setUp() {
        // A fresh server per test, so each test's received lists start empty.
        server = AppTestSupport.fresh();
    }

    /**
     * The class name of the screen the intent targets.
     */
    static String screen(Intent i) {
        return i.getComponent().getClassName();
    }

    static void goOffline() {
        // A null active network puts the device offline.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Fills the activation form, presses 認証する and then 無視 on the Play services dialog. */
    static ActivateActivity activate(String id, String password) {
        ActivateActivity a = Robolectric.buildActivity(ActivateActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.edittext_id)).setText(id);
        ((EditText) a.findViewById(R.id.userpassword)).setText(password);
        tagged(a, "activate").performClick();
        // Checking the 無視 label first makes the test fail if some other dialog is the latest one.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("無視", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work posted by dismissing the dialog, including the start of activation.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static CharSequence latestDialogMessage() {
        // The message of whichever dialog was shown last.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    // Fresh install, then the trial: master.db copied, activation, menu.
    @Test
    public void freshInstallCopiesMasterThenActivationTrialOpensMenu() {
        // A fresh install with no user is routed to activation.
        Intent next = AppTestSupport.runSplash();
        assertEquals(ActivateActivity.class.getName(), screen(next));
        assertEquals("1", prefs().getString("master_version", ""));
        // The default of -1 makes 0 prove that the error flag was written as cleared.
        assertEquals(0, prefs().getInt("master_update_error", -1));
        assertEquals(1, MasterDataHelper.getInstance(context()).getVersion());
        // At least 500,000 bytes shows a full copy rather than a short one.
        assertTrue(context().getDatabasePath("master.db").length() >= 500000);

        Activity activate = AppTestSupport.start(next);
        tagged(activate, "trial").performClick();
        Intent menu = shadowOf(activate).getNextStartedActivity();
        assertEquals(TitleActivity.class.getName(), screen(menu));
        // The trial path stores the default fetch schedule even though no user is validated.
        assertEquals(FetchScheduler.DEF_FETCH_SCHEDULE, prefs().getLong("fetch_schedule", 0));
        assertFalse(Util.validated_user(context()));
        // The trial sends no activation request.
        assertTrue(server.received("activate.php").isEmpty());
    }

    // A master.db whose master_version row differs from R.string.master_version is copied again.
    @Test
    public void masterOfAnotherVersionIsCopiedAgain() {
        AppTestSupport.installMaster();
        // Rewrites the version row to 0 directly in the installed file, so it no longer matches
        // the expected version 1.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context().getDatabasePath("master.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE master_version SET version = 0");
        db.close();
        assertEquals(0, MasterDataHelper.getInstance(context()).getVersion());

        // The splash sees the mismatch and copies master.db again.
        AppTestSupport.runSplash();
        assertEquals(1, MasterDataHelper.getInstance(context()).getVersion());
        assertEquals("1", prefs().getString("master_version", ""));
    }

    // A registered user is authenticated, the token and the review totals reach the server.
    @Test
    public void registeredUserReachesMenuAfterTokenAndReviewTotalsArePosted() {
        AppTestSupport.registerUser();
        UserDataHelper user = UserDataHelper.getInstance(context());
        // 90,000 + 30,000 = 120,000 ms over 2 questions with 1 correct, as the single post below
        // must carry.
        user.setReviewHistory(90000, true);
        user.setReviewHistory(30000, false);

        Intent next = AppTestSupport.runSplash();
        assertEquals(TitleActivity.class.getName(), screen(next));
        assertEquals(ExamServer.USER_ID, server.received("authenticate.php").get(0).get("user_id").getAsString());

        List<JsonObject> review = server.received("postReviewResults.php");
        assertEquals(1, review.size());
        assertEquals(120000, review.get(0).get("total_time_spent").getAsLong());
        assertEquals(2, review.get(0).get("number_of_questions").getAsLong());
        assertEquals(1, review.get(0).get("number_of_correct_answers").getAsLong());
        // A successful post clears the history.
        assertNull(user.getReviewHistory());

        // The token post can land after the splash has already routed, so this polls for it.
        waitFor(() -> !server.received("setDeviceToken.php").isEmpty());
        JsonObject token = server.received("setDeviceToken.php").get(0);
        assertEquals(ExamServer.USER_ID, token.get("user_id").getAsString());
        assertEquals(ExamServer.PASSWORD, token.get("password").getAsString());
        // Only checks that some token was sent, not its value.
        assertFalse(token.get("device_token").getAsString().isEmpty());
    }

    // An account the server does not know (401) loses its activation and gets error code 2.
    @Test
    public void unknownAccountIsResetAndSentToErrorScreen() {
        // The known user id with a wrong password makes the stub answer 401.
        prefs().edit().putString("user_id", ExamServer.USER_ID).putString("password", "wrong").apply();

        Intent next = AppTestSupport.runSplash();
        assertEquals(ErrorActivity.class.getName(), screen(next));
        // The default of 0 makes 2 prove that the extra was set.
        assertEquals(2, next.getIntExtra("error_code", 0));
        // The password is removed while the user id is kept.
        assertFalse(prefs().contains("password"));
        assertEquals(ExamServer.USER_ID, prefs().getString("user_id", ""));
        // A rejected account sends no device token.
        assertTrue(server.received("setDeviceToken.php").isEmpty());
    }

    // A splash left with back within the 5 s starts no screen afterwards.
    @Test
    public void splashLeftWithinTheWaitStartsNothing() {
        // setup() runs the splash through create, start and resume.
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = c.get();
        // Waits until the master step has written master_version, so the splash is inside its
        // wait.
        waitFor(() -> prefs().contains("master_version"));
        // Back, then destroy, then the full 5 seconds: the delayed start must not fire for a
        // destroyed splash.
        splash.onBackPressed();
        c.pause().stop().destroy();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    // Offline, a registered user goes straight to the menu without asking the server.
    @Test
    public void offlineUserGoesStraightToMenu() {
        AppTestSupport.registerUser();
        goOffline();

        Intent next = AppTestSupport.runSplash();
        assertEquals(TitleActivity.class.getName(), screen(next));
        // Offline, no authentication request is made.
        assertTrue(server.received("authenticate.php").isEmpty());
    }

    // A missing ID and a missing network are each reported before anything is sent.
    @Test
    public void activationReportsMissingIdAndNoNetwork() {
        // An empty id is rejected by a dialog before anything is sent.
        activate("", "pw");
        assertEquals("IDが入力されていません", latestDialogMessage().toString());

        goOffline();
        activate(ExamServer.USER_ID, ExamServer.PASSWORD);
        assertEquals(context().getString(R.string.error_not_online), latestDialogMessage().toString());
        assertTrue(server.received("activate.php").isEmpty());
    }

    // A wrong password is refused by the server (401) with its message.
    @Test
    public void activationRefusesWrongPassword() {
        ActivateActivity a = activate(ExamServer.USER_ID, "wrong");
        // Polls until the refusal dialog is the latest one. String.valueOf turns a null title into
        // "null", so the check does not throw while the Play services dialog is still the latest.
        waitFor(() -> "認証エラー".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals("ユーザIDまたはパスワードが一致しません。再入力してください", latestDialogMessage().toString());
        // The password reaches the server under the key user_password.
        assertEquals("wrong", server.received("activate.php").get(0).get("user_password").getAsString());
        assertFalse(Util.validated_user(context()));
        // Even after the 5-second wait, a refused activation starts no screen.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    // The sample account is stored and, after the 5 s wait, the menu opens.
    @Test
    public void activationStoresAccountAndOpensMenu() {
        // Of the tests here, only this one grants POST_NOTIFICATIONS, and it is the one whose
        // activation succeeds.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivateActivity a = activate(ExamServer.USER_ID, ExamServer.PASSWORD);
        waitFor(() -> Util.validated_user(context()));
        assertEquals(ExamServer.USER_ID, prefs().getString("user_id", ""));
        assertEquals(ExamServer.PASSWORD, prefs().getString("password", ""));
        // peek leaves the queue intact; null means the menu is still waiting.
        assertNull(shadowOf(a).peekNextStartedActivity());

        // Advancing past the 5-second wait lets the menu open.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TitleActivity.class.getName(), screen(next));
        assertEquals(FetchScheduler.DEF_FETCH_SCHEDULE, prefs().getLong("fetch_schedule", 0));
        assertTrue(a.isFinishing());
    }

    // Each error code shows its message, and its button leads to activation (2) or a new start-up.
    @Test
    public void errorScreenShowsMessageAndButtonOfEachCode() {
        // Indexed by code - 1: code 1 shows not online, code 2 unauthorized and code 3 network
        // error.
        int[] messages = { R.string.error_not_online, R.string.error_unauthorized, R.string.error_network };
        for (int code = 1; code <= 3; code++) {
            Activity a = AppTestSupport.start(new Intent(context(), ErrorActivity.class).putExtra("error_code", code));
            List<String> shown = texts(a.getWindow().getDecorView());
            // The shown texts serve as the failure message, so a miss lists what the screen
            // actually showed.
            assertTrue(shown.toString(), shown.contains(context().getString(messages[code - 1])));
            assertTrue(shown.toString(), shown.contains(code == 2 ? "利用者登録へ" : "再試行"));

            tagged(a, "next").performClick();
            // Code 2 leads to activation; codes 1 and 3 restart from the splash.
            Class<?> expected = code == 2 ? ActivateActivity.class : SplashActivity.class;
            assertEquals(expected.getName(), screen(shadowOf(a).getNextStartedActivity()));
            assertTrue(a.isFinishing());
        }
    }
}
