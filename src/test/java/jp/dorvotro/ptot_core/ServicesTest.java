/*
 * Drives the two background services that a registered user's menu schedules, the exam fetch and
 * the review upload, against the stub exam server under Robolectric. setUp resets the server and
 * app state, registers the user, stores a fetch interval and builds TitleActivity so that both
 * alarms exist. Each test takes the saved Intent out of the matching alarm's PendingIntent and
 * runs the service on it through fetch or upload. The tests then check what the server received,
 * what the local helpers hold and which alarms remain, so the order of the runs within a test
 * matters.
 */
package jp.dorvotro.ptot_core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import jp.dorvotro.stubserver.ExamServer;
import jp.zentara.kokunavi.model.ExamDataHelper;
import jp.zentara.kokunavi.model.UserDataHelper;

/** The two services that TitleActivity schedules through FetchScheduler. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * The first FETCH_SCHEDULE entry, written as the "fetch_schedule" preference so the tests can
     * compare it with the scheduled alarm's repeat interval.
     */
    static final long INTERVAL = FetchScheduler.FETCH_SCHEDULE[0];
    /**
     * One hour in milliseconds: 1000 * 60 * 60 = 3,600,000. This is the retry delay expected after
     * an offline fetch.
     */
    static final long HOUR = 1000 * 60 * 60;

    ExamServer server;
    Context context;

    @Before
    public void setUp() {
        server = AppTestSupport.fresh();
        context = AppTestSupport.context();
        AppTestSupport.registerUser();
        // Written before TitleActivity is built, so the alarms it schedules carry this interval.
        AppTestSupport.prefs().edit().putLong("fetch_schedule", INTERVAL).apply();
        // the menu of a registered user schedules both services
        Robolectric.buildActivity(TitleActivity.class).setup();
    }

    @Test
    public void examFetchStoresNewExamsThenAsksOnlyForLaterOnes() {
        ScheduledAlarm scheduled = alarm(GetExaminationIntentService.class);
        assertEquals(INTERVAL, scheduled.interval);
        // The same saved intent drives both runs below.
        Intent intent = shadowOf(scheduled.operation).getSavedIntent();

        fetch(intent);
        ExamDataHelper exams = ExamDataHelper.getInstance(context);
        // The "exam_id > 0" selection counts every stored exam, and the first response brings
        // three.
        assertEquals(3, exams.getExamList("exam_id > 0").size());
        assertEquals(4, exams.getExam(2).total_question_count);
        assertArrayEquals(new int[]{42113031, 42113032, 42112033, 42112035}, exams.getExamQuestionIdList(2, ""));

        // nothing newer than exam 3: 204, nothing stored twice, the alarm untouched
        fetch(intent);
        // The second request (index 1) sends immediate_delivery_id "3", the highest exam id
        // already stored, so only later exams are asked for.
        assertEquals("3", server.received("getExaminations.php").get(1).get("immediate_delivery_id").getAsString());
        assertEquals(3, exams.getExamList("exam_id > 0").size());
        // An unchanged triggerAtTime shows that the empty answer did not reschedule the fetch.
        assertEquals(scheduled.triggerAtTime, alarm(GetExaminationIntentService.class).triggerAtTime);
    }

    @Test
    public void examFetchStopsOn401AndRetriesInAnHourOffline() {
        Intent intent = shadowOf(alarm(GetExaminationIntentService.class).operation).getSavedIntent();
        // The stub answers 401 to these credentials.
        AppTestSupport.prefs().edit().putString("user_id", "nobody").putString("password", "secret").apply();
        fetch(intent);
        assertEquals("nobody", server.received("getExaminations.php").get(0).get("user_id").getAsString());
        // Only the failing service loses its alarm; the upload alarm stays.
        assertNull(alarm(GetExaminationIntentService.class));
        assertNotNull(alarm(PostReviewResultsIntentService.class));
        // With nothing stored, getExamList gives null rather than an empty list.
        assertNull(ExamDataHelper.getInstance(context).getExamList("exam_id > 0"));

        offline();
        // Read before the fetch, so the retry time can be expected near now + HOUR. The 60,000 ms
        // tolerance absorbs the time the call takes.
        long now = System.currentTimeMillis();
        fetch(intent);
        ScheduledAlarm retry = alarm(GetExaminationIntentService.class);
        assertTrue(Math.abs(retry.triggerAtTime - (now + HOUR)) < 60000);
        assertEquals(INTERVAL, retry.interval);
        // Still one request, so the offline run sent nothing.
        assertEquals(1, server.received("getExaminations.php").size());
    }

    @Test
    public void reviewUploadPostsTotalsAndClearsThem() {
        UserDataHelper user = UserDataHelper.getInstance(context);
        // Two records: 1200 + 800 = 2000 ms spent, 2 questions, 1 correct. These are the totals
        // asserted after the upload.
        user.setReviewHistory(1200, true);
        user.setReviewHistory(800, false);
        Intent intent = shadowOf(alarm(PostReviewResultsIntentService.class).operation).getSavedIntent();

        upload(intent);
        JsonObject totals = server.received("postReviewResults.php").get(0);
        assertEquals(2000, totals.get("total_time_spent").getAsLong());
        assertEquals(2, totals.get("number_of_questions").getAsInt());
        assertEquals(1, totals.get("number_of_correct_answers").getAsInt());
        // A successful post clears the stored history.
        assertNull(user.getReviewHistory());

        upload(intent);   // nothing left to send
        // Still one request: an empty history is not posted.
        assertEquals(1, server.received("postReviewResults.php").size());
    }

    @Test
    public void reviewUploadKeepsTotalsOn401AndOffline() {
        UserDataHelper user = UserDataHelper.getInstance(context);
        user.setReviewHistory(1200, true);
        Intent intent = shadowOf(alarm(PostReviewResultsIntentService.class).operation).getSavedIntent();
        // The wrong password makes the stub answer 401.
        AppTestSupport.prefs().edit().putString("password", "wrong").apply();
        upload(intent);
        assertEquals(1, server.received("postReviewResults.php").size());
        // The 401 cancels the upload alarm but leaves the fetch alarm and the unsent totals in
        // place.
        assertNull(alarm(PostReviewResultsIntentService.class));
        assertNotNull(alarm(GetExaminationIntentService.class));
        assertNotNull(user.getReviewHistory());

        offline();
        upload(intent);
        assertEquals(1, server.received("postReviewResults.php").size());
        // Offline, the upload alarm is set again even though the 401 had removed it. Nothing is
        // sent, and the 1200 ms total survives.
        assertNotNull(alarm(PostReviewResultsIntentService.class));
        assertEquals(1200, user.getReviewHistory().total_time_spent);
    }

    private void fetch(Intent intent) {
        // Creates the service and calls onHandleIntent directly on the test thread, so its effects
        // are visible as soon as it returns.
        Robolectric.buildIntentService(GetExaminationIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    private void upload(Intent intent) {
        Robolectric.buildIntentService(PostReviewResultsIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    private void offline() {
        // A null active network is how the tests put the device offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The alarm whose PendingIntent starts this service, or null. */
    private ScheduledAlarm alarm(Class<?> service) {
        // Matches on the class name of the component in each alarm's saved intent and returns the
        // first match.
        for (ScheduledAlarm a : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(service.getName())) {
                return a;
            }
        }
        return null;
    }
}
