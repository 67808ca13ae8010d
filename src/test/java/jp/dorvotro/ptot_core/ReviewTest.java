/*
 * Drives the review screens under Robolectric against the stub exam server, starting from the
 * state built before each test: exam 1 partly wrong, exam 2 fully right and exam 3 unanswered. One
 * test walks from the review list through the condition screen and the question screen to the
 * result screen. It then checks the totals the stub received and the empty list that follows. The
 * other tests check three things: closing the list mid-load leaves no dialog and starts nothing;
 * condition rows count questions by taxonomy, answer status and star; and the result screen keeps
 * its pending history when offline or refused.
 */
package jp.dorvotro.ptot_core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static jp.dorvotro.ptot_core.AppTestSupport.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.dorvotro.stubserver.ExamServer;
import jp.zentara.kokunavi.model.ExamDataHelper;
import jp.zentara.kokunavi.model.UserDataHelper;

/** ReviewlistActivity → ConditionActivity → QuestionActivity → ResultActivity. */
@RunWith(RobolectricTestRunner.class)
public class ReviewTest {
    /**
     * Stub server from fresh(); tests read the JSON bodies it received, per API name, through
     * received().
     */
    ExamServer server;

    @Before
    public void setUp() {
        // A fresh stub and storage come first, and the master data and the registered user are
        // installed before any screen starts.
        server = AppTestSupport.fresh();
        AppTestSupport.installMaster();
        AppTestSupport.registerUser();
        // the exam list fetches and stores the server's three exams
        ExamlistActivity exams = Robolectric.buildActivity(ExamlistActivity.class).setup().get();
        // An adapter on the list means the fetch finished and the exams are stored, which
        // answerExam needs in order to read each exam's question ids.
        AppTestSupport.waitFor(() -> ((ListView) exams.findViewById(R.id.listview)).getAdapter() != null);
        // exam 1 (40112003, 40113004, 40113010, 40113016, 40112015) with two wrong, exam 2 all right, exam 3 open
        answerExam(1, 1, 2, 1, 1, 2);
        // Four statuses of 1 for exam 2's four questions make it the fully correct exam, the one
        // that gets the icon and that the toggle hides.
        answerExam(2, 1, 1, 1, 1);
    }

    @Test
    public void answeredExamsListedThenReviewedAndTotalsPosted() {
        ReviewlistActivity list = openList(new Intent(AppTestSupport.context(), ReviewlistActivity.class));
        ListView rows = list.findViewById(R.id.listview);
        // Only the two answered exams are counted; exam 3 has no answers and gets no row.
        assertEquals("復習(2件)", text(list, R.id.title_text));
        // Row 0 is exam 2: 4 questions, 4 answered, 4 right.
        View done = row(rows, 0);
        assertTrue(AppTestSupport.texts(done).containsAll(List.of("第2回 状況設定問題テスト", "全4問 / 解答4問 / 正解4問")));
        // The icon marks only the fully correct exam; exam 1, with 3 of 5 right, keeps it gone.
        assertEquals(View.VISIBLE, done.findViewById(R.id.icon_image).getVisibility());
        View open = row(rows, 1);
        assertTrue(AppTestSupport.texts(open).contains("全5問 / 解答5問 / 正解3問"));
        assertEquals(View.GONE, open.findViewById(R.id.icon_image).getVisibility());

        // hide the completed exam
        list.findViewById(R.id.is_achievement_button).performClick();
        // The toggle reloads the list, so the test waits until only exam 1 remains instead of
        // checking at once.
        AppTestSupport.waitFor(() -> rows.getAdapter().getCount() == 1);
        // The label then offers to show the fully correct exams again.
        assertEquals("全問正解\n表示", text(list, R.id.is_achievement_button));
        assertTrue(AppTestSupport.texts(row(rows, 0)).contains("第1回 必修問題テスト"));

        // Clicking the remaining row starts ConditionActivity for exam 1; the test starts the
        // captured intent itself.
        shadowOf(rows).performItemClick(0);
        ConditionActivity condition = AppTestSupport.start(shadowOf(list).getNextStartedActivity());
        assertEquals("全5問 / 解答5問 / 正解3問", text(condition, R.id.progress_text));
        assertEquals("問題数： 5 / 5 問", text(condition, R.id.count_text));
        // Worked example: exam 1's statuses 1,2,1,1,2 mark 40113004 and 40112015 wrong, so the
        // wrong-answer condition keeps 2 of the 5.
        chooseCondition(condition, 2);   // 不正解の問題
        assertEquals("不正解の問題", text(condition, R.id.condition_sub_text));
        assertEquals("問題数： 2 / 5 問", text(condition, R.id.count_text));
        AppTestSupport.tagged(condition, "start").performClick();
        Intent start = shadowOf(condition).getNextStartedActivity();
        assertEquals(1, start.getIntExtra("section_id", 0));
        // The ids reach QuestionActivity in exam order, and section_id carries the exam id.
        assertArrayEquals(new int[]{40113004, 40112015}, start.getIntArrayExtra("question_id_list"));

        // answered right this time: 40113004 keeps its order, 40112015 (order 4,3,2,1) shows its answer 2 third
        QuestionActivity question = AppTestSupport.start(start);
        option(question, 1);
        assertEquals(question.getString(R.string.correct), text(question, R.id.result_text));
        AppTestSupport.tagged(question, "enter").performClick();
        // Enter moves on, and 2/2 means the second and last question is shown.
        assertEquals("2/2", text(question, R.id.count_text));
        option(question, 3);
        assertEquals(question.getString(R.string.correct), text(question, R.id.result_text));
        AppTestSupport.tagged(question, "enter").performClick();

        // Enter on the last question starts ResultActivity, which counts only this session's two
        // answers.
        ResultActivity result = AppTestSupport.start(shadowOf(question).getNextStartedActivity());
        assertEquals("2 問", text(result, R.id.number_of_answers));
        // 2 right out of 2 answered gives 100 %.
        assertEquals("100 %", text(result, R.id.percentage_of_correct_answers));
        // The result screen posts in the background and clears the stored review history once the
        // stub accepts the post, so a null history marks the post as done before the server log is
        // read.
        AppTestSupport.waitFor(() -> UserDataHelper.getInstance(result).getReviewHistory() == null);
        JsonObject totals = server.received("postReviewResults.php").get(0);
        assertEquals(2, totals.get("number_of_questions").getAsInt());
        assertEquals(2, totals.get("number_of_correct_answers").getAsInt());

        // now fully correct, exam 1 is hidden too: nothing left to review
        result.findViewById(R.id.BackToTop).performClick();
        // Back to top leads to the review list again. With exam 1 now 5 of 5 right, both exams are
        // fully correct and hidden, so the list is empty.
        Activity empty = AppTestSupport.start(shadowOf(result).getNextStartedActivity());
        AppTestSupport.waitFor(() -> "復習可能なテストはありません。".equals(ShadowToast.getTextOfLatestToast()));
        // Idling 700 ms of main-looper time runs the delayed move to TitleActivity that follows
        // the toast.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertEquals(TitleActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listClosedWhileLoadingClosesItsDialogAndStartsNothing() {
        // A paused executor holds the list's background load, so the activity can be torn down
        // while it is still loading.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<ReviewlistActivity> c = Robolectric.buildActivity(ReviewlistActivity.class).setup();
        ReviewlistActivity list = c.get();
        // The progress dialog is up as soon as setup ends, because the held load has not run.
        assertTrue(list.progressDialog.isShowing());
        c.pause().stop().destroy();
        // Destroying the activity mid-load must close the dialog.
        assertFalse(list.progressDialog.isShowing());
        // Only now does the held load run. The list must still set no adapter and start no
        // activity, even after 700 ms of delayed callbacks.
        background.runAll();
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertNull(((ListView) list.findViewById(R.id.listview)).getAdapter());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void conditionRowsFollowTaxonomyStatusAndStar() {
        // Stars 40113010 in exam 1; its recorded answer is left as it was.
        UserDataHelper.getInstance(AppTestSupport.context()).flipAnswerStar(1, 40113010);   // the question menu's 付箋
        ReviewlistActivity list = openList(new Intent(AppTestSupport.context(), ReviewlistActivity.class));
        ListView rows = list.findViewById(R.id.listview);
        // Row 1 is exam 1 because the fully correct exam 2 is listed first while both are shown.
        View exam1 = row(rows, 1);
        assertEquals(View.VISIBLE, exam1.findViewById(R.id.icon_postit).getVisibility());
        // One starred question in exam 1, the one flipped above.
        assertEquals("1", ((TextView) exam1.findViewById(R.id.star_count)).getText().toString());
        // the star kept the answer: still 3 correct
        assertTrue(AppTestSupport.texts(exam1).contains("全5問 / 解答5問 / 正解3問"));

        shadowOf(rows).performItemClick(1);
        ConditionActivity condition = AppTestSupport.start(shadowOf(list).getNextStartedActivity());
        // 易: 40112003, 40113016, 40112015; 普: 40113004, 40113010; 難: none
        assertEquals("   3 問", rowText(condition, R.id.taxonomy_easy));
        assertEquals("   2 問", rowText(condition, R.id.taxonomy_middle));
        CheckBox hard = box(condition, R.id.taxonomy_hard);
        // With no hard question the hard row is disabled and unchecked, so it can select nothing.
        assertFalse(hard.isEnabled() || hard.isChecked());

        // Unchecking easy leaves the two middle questions, 40113004 and 40113010.
        box(condition, R.id.taxonomy_easy).performClick();
        assertEquals("問題数： 2 / 5 問", text(condition, R.id.count_text));
        chooseCondition(condition, 4);   // 付箋をつけた問題
        // The taxonomy rows recount within the chosen condition: of the middle questions only
        // 40113010 is starred, so both the row and the total drop to 1.
        assertEquals("   1 問", rowText(condition, R.id.taxonomy_middle));
        assertEquals("問題数： 1 / 5 問", text(condition, R.id.count_text));
        AppTestSupport.tagged(condition, "start").performClick();
        assertArrayEquals(new int[]{40113010}, shadowOf(condition).getNextStartedActivity().getIntArrayExtra("question_id_list"));

        // All five questions hold a status, so the unanswered condition matches none and the start
        // button is disabled.
        chooseCondition(condition, 1);   // 未解答の問題: every question is answered
        assertEquals("問題数： 0 / 5 問", text(condition, R.id.count_text));
        assertFalse(condition.findViewById(R.id.start_button).isEnabled());
    }

    @Test
    public void resultKeepsTotalsWhenOfflineOrRefused() {
        // Stores a pending review history; its 3000 comes back as total_time_spent in the post.
        UserDataHelper.getInstance(AppTestSupport.context()).setReviewHistory(3000, true);
        Intent intent = new Intent(AppTestSupport.context(), ResultActivity.class).putExtra("section_id", 1);
        ConnectivityManager cm = (ConnectivityManager) AppTestSupport.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so the network can be restored for the second start.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With a null active network the result screen sends no post at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        AppTestSupport.start(intent);
        assertTrue(server.received("postReviewResults.php").isEmpty());

        shadowOf(cm).setActiveNetworkInfo(online);
        // A wrong stored password makes the stub refuse the post.
        AppTestSupport.prefs().edit().putString("password", "wrong").apply();
        AppTestSupport.start(intent);
        // The refused post is received once and its dialog closes afterwards; the test waits for
        // both.
        AppTestSupport.waitFor(() -> server.received("postReviewResults.php").size() == 1
                && !ShadowDialog.getLatestDialog().isShowing());
        // A refused post leaves the history in place.
        assertNotNull(UserDataHelper.getInstance(AppTestSupport.context()).getReviewHistory());
        assertEquals(3000, server.received("postReviewResults.php").get(0).get("total_time_spent").getAsLong());
    }

    /** Records answers as ExamQuestionActivity.updateResult does (1 right, 2 wrong). */
    private static void answerExam(int examId, int... statuses) {
        // statuses[i] belongs to the i-th id in the order the exam helper returns them. It must
        // have at least as many entries as the exam has questions, or the loop throws
        // ArrayIndexOutOfBoundsException.
        Context c = AppTestSupport.context();
        int[] ids = ExamDataHelper.getInstance(c).getExamQuestionIdList(examId, "");
        for (int i = 0; i < ids.length; i++) {
            // Both stores get the status: the user's answer record and the exam question row, the
            // latter with the same answer string for every question.
            UserDataHelper.getInstance(c).setAnswerStatus(examId, ids[i], statuses[i]);
            ExamDataHelper.getInstance(c).updateExamQuestionStatus(examId, ids[i], statuses[i], "[1]");
        }
    }

    private static ReviewlistActivity openList(Intent intent) {
        ReviewlistActivity list = AppTestSupport.start(intent);
        // Waiting for the adapter ensures the background load has filled the list before rows are
        // read.
        AppTestSupport.waitFor(() -> ((ListView) list.findViewById(R.id.listview)).getAdapter() != null);
        return list;
    }

    /**
     * Opens the condition chooser, picks the item at index and confirms. It then idles the main
     * looper so the counts are redrawn before assertions.
     */
    private static void chooseCondition(ConditionActivity condition, int index) {
        AppTestSupport.tagged(condition, "condition").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(index);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * place counts from 1, so place 1 is the first child of the option group.
     */
    private static void option(QuestionActivity question, int place) {
        ((LinearLayout) question.findViewById(R.id.option_button_group)).getChildAt(place - 1).performClick();
    }

    /**
     * Builds the row view straight from the adapter, so it works whether or not the ListView has
     * laid out its children.
     */
    private static View row(ListView rows, int position) {
        return rows.getAdapter().getView(position, null, rows);
    }

    /**
     * Each condition row holds a child with the shared id checkbox, so the lookup goes through the
     * row first.
     */
    private static CheckBox box(Activity a, int row) {
        return a.findViewById(row).findViewById(R.id.checkbox);
    }

    private static String rowText(Activity a, int row) {
        return ((TextView) a.findViewById(row).findViewById(R.id.text)).getText().toString();
    }

}
