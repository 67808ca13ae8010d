/*
 * Robolectric tests for the main menu (TitleActivity) and the study menu (StudyMenuActivity), each
 * run against its own stub exam server. Each test sets up a guest or a registered user in the
 * preferences before the screen opens. It then clicks tagged buttons and checks four things: which
 * activity was started next, the alarms set on the shadow alarm manager, the toasts and
 * preferences left behind, and the requests the stub server recorded. The small helpers keep the
 * assertions short. press waits for the started screen because authentication runs off the main
 * thread.
 */
package jp.dorvotro.ptot_core;

import static jp.dorvotro.ptot_core.AppTestSupport.context;
import static jp.dorvotro.ptot_core.AppTestSupport.prefs;
import static jp.dorvotro.ptot_core.AppTestSupport.tagged;
import static jp.dorvotro.ptot_core.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.dorvotro.stubserver.ExamServer;

/** TitleActivity (the menu) and StudyMenuActivity. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Set before each test; tests count and inspect the requests it recorded through
     * received(...).
     */
    ExamServer server;

    @Before
    public void setUp() {
        // Runs before every test, so each test has its own server whose received lists it can
        // check.
        server = AppTestSupport.fresh();
    }

    static String screen(Intent i) {
        // Gives the target class name, or null when nothing was started, so assertNull can check
        // that no screen opened; getNextStartedActivity removes the intent from the shadow's
        // queue, so each call sees the next start.
        return i == null ? null : i.getComponent().getClassName();
    }

    static <T extends Activity> T open(Class<T> cls) {
        // Builds an explicit intent for cls and starts it through AppTestSupport.start, returning
        // the activity as T.
        return AppTestSupport.start(new Intent(context(), cls));
    }

    static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        // Reads the alarms set on the shadow alarm manager; the tests use this to see whether the
        // menu scheduled the background services.
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** Presses the button and waits for the screen it starts (authentication runs on its own thread). */
    static String press(Activity a, String tag) {
        tagged(a, tag).performClick();
        // The wait uses peek, which leaves the intent queued, so the following
        // getNextStartedActivity can still take it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return screen(shadowOf(a).getNextStartedActivity());
    }

    // Each menu button opens its screen; a guest gets no background services.
    @Test
    public void menuButtonsOpenTheirScreens() {
        TitleActivity menu = open(TitleActivity.class);
        // Without the push extra, the menu starts no screen by itself.
        assertNull(shadowOf(menu).getNextStartedActivity());
        // Pairs of button tag and expected activity class; the tag is also the assertion message,
        // so a failure names the button.
        String[][] buttons = {
                { "study", StudyMenuActivity.class.getName() },
                { "exam", ExamlistActivity.class.getName() },
                { "review", ReviewlistActivity.class.getName() },
                { "setting", SettingActivity.class.getName() } };
        for (String[] b : buttons) {
            tagged(menu, b[0]).performClick();
            // Each click's intent is taken at once, so the next loop pass sees only its own
            // button's screen.
            assertEquals(b[0], b[1], screen(shadowOf(menu).getNextStartedActivity()));
        }
        // A guest gets no alarms at all.
        assertTrue(alarms().isEmpty());
    }

    // A registered user's exam fetch and review upload are scheduled at the stored interval.
    @Test
    public void registeredUserGetsBothBackgroundServicesScheduled() {
        AppTestSupport.registerUser();
        // The first FETCH_SCHEDULE entry is stored under "fetch_schedule" before the menu opens,
        // so the menu reads it when it schedules.
        long interval = FetchScheduler.FETCH_SCHEDULE[0];
        prefs().edit().putLong("fetch_schedule", interval).apply();

        open(TitleActivity.class);
        Map<String, Integer> codes = new HashMap<>();
        // Every alarm must target a service and repeat at the stored interval; the map keys each
        // alarm's target class to its request code.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            ShadowPendingIntent pi = shadowOf(alarm.operation);
            assertTrue(pi.isService());
            assertEquals(interval, alarm.interval);
            codes.put(pi.getSavedIntent().getComponent().getClassName(), pi.getRequestCode());
        }
        // The map holds one entry per service class, so two entries means both services were
        // scheduled.
        assertEquals(2, codes.size());
        assertEquals(FetchScheduler.REQUEST_CODE_GETEXAMINATION, (int) codes.get(GetExaminationIntentService.class.getName()));
        assertEquals(FetchScheduler.REQUEST_CODE_POSTREVIEWRESULTS, (int) codes.get(PostReviewResultsIntentService.class.getName()));
    }

    // Started with push=true the menu opens the exam list once, not again when it comes back.
    @Test
    public void pushExtraOpensExamListOnce() {
        // setup runs create, start and resume with push=true.
        ActivityController<TitleActivity> c = Robolectric.buildActivity(TitleActivity.class,
                new Intent(context(), TitleActivity.class).putExtra("push", true)).setup();
        assertEquals(ExamlistActivity.class.getName(), screen(shadowOf(c.get()).getNextStartedActivity()));
        // A full stop, restart and resume; nothing started afterwards shows that the push extra
        // acts only once.
        c.pause().stop().restart().resume();
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    // A guest is sent to activation with the warning; the register button goes there too.
    @Test
    public void guestIsSentToActivation() {
        // No user is registered, so the study menu treats the user as a guest.
        StudyMenuActivity a = open(StudyMenuActivity.class);
        tagged(a, "study").performClick();
        // A guest's study press shows the warning toast and goes straight to activation.
        assertEquals(context().getString(R.string.warning_not_acivate), ShadowToast.getTextOfLatestToast());
        assertEquals(ActivateActivity.class.getName(), screen(shadowOf(a).getNextStartedActivity()));

        tagged(a, "activate").performClick();
        assertEquals(ActivateActivity.class.getName(), screen(shadowOf(a).getNextStartedActivity()));
        // The activate button also finishes the study menu.
        assertTrue(a.isFinishing());
        // Neither guest path contacted the server.
        assertTrue(server.received("authenticate.php").isEmpty());
    }

    // A registered user is authenticated before the study list and the keyword search;
    // offline the study list opens without asking the server.
    @Test
    public void registeredUserReachesStudyListAndKeywordSearch() {
        AppTestSupport.registerUser();
        // Both keyword-search states are seeded, so the test can see that opening keyword search
        // clears them.
        prefs().edit().putString("wordSearchState", "{}").putString("wordSearchSettingsState", "{}").apply();
        StudyMenuActivity a = open(StudyMenuActivity.class);

        assertEquals(StudylistActivity.class.getName(), press(a, "study"));
        // The first authenticate request carries the stored password.
        assertEquals(ExamServer.PASSWORD, server.received("authenticate.php").get(0).get("password").getAsString());

        assertEquals(StudyWordsSearchActivity.class.getName(), press(a, "keyowrd"));
        assertFalse(prefs().contains("wordSearchState"));
        assertFalse(prefs().contains("wordSearchSettingsState"));
        // Each online press authenticates once: two presses, two requests.
        assertEquals(2, server.received("authenticate.php").size());

        // With no active network info the device looks offline.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(StudylistActivity.class.getName(), press(a, "study"));
        // The count is still 2, so the offline press opened the list without authenticating.
        assertEquals(2, server.received("authenticate.php").size());
    }

    // An account the server refuses (401) loses its activation; the next press goes to activation.
    @Test
    public void refusedAccountLosesActivation() {
        // The right user_id with the password "wrong" makes the server refuse the login.
        prefs().edit().putString("user_id", ExamServer.USER_ID).putString("password", "wrong").apply();
        StudyMenuActivity a = open(StudyMenuActivity.class);
        String unauthorized = context().getString(R.string.error_unauthorized);

        tagged(a, "study").performClick();
        // Authentication runs on its own thread, so the test waits for the toast.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The first refusal shows the unauthorized message followed by a newline and a detail in
        // parentheses.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(unauthorized + "\n("));
        assertNull(shadowOf(a).getNextStartedActivity());
        // The refusal removes the stored password, which leaves the account unactivated.
        assertFalse(prefs().contains("password"));

        tagged(a, "study").performClick();
        // The second press shows the plain message without the detail and goes to activation.
        assertEquals(unauthorized, ShadowToast.getTextOfLatestToast());
        assertEquals(ActivateActivity.class.getName(), screen(shadowOf(a).getNextStartedActivity()));
        // Only the first press reached the server.
        assertEquals(1, server.received("authenticate.php").size());
    }
}
