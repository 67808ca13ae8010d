/*
 * Drives the real exam screens under Robolectric against ExamServer and checks both the screens
 * and the requests the server received. Each test starts with fresh helpers, a reset server and
 * master.db copied in, and most then register the sample user. Background loads and posts run on
 * real threads, so checks wait through AppTestSupport.waitFor before reading the screen. The tests
 * cover a full exam and its totals, a declined answer, resuming at the open questions,
 * unauthorized fetch and post, offline and empty starts, and a question id that master data lacks.
 */
package jp.dorvotro.ptot_core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.dorvotro.stubserver.ExamServer;
import jp.zentara.kokunavi.model.ExamDataHelper;

/** ExamlistActivity → ExamQuestionActivity → ExamResultActivity, with the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ExamTest {
    ExamServer server;

    @Before
    public void setUp() {
        // Must come before installMaster, which goes through MasterDataHelper.getInstance and
        // would otherwise reach the helper of the previous test's application.
        server = AppTestSupport.fresh();
        AppTestSupport.installMaster();
    }

    @Test
    public void examsFetchedListedAnsweredAndTotalled() {
        AppTestSupport.registerUser();
        ExamlistActivity list = openList();
        ListView rows = list.findViewById(R.id.listview);
        // no exam stored yet: the empty Exam's id 0 asks for all
        assertEquals("0", server.received("getExaminations.php").get(0).get("immediate_delivery_id").getAsString());
        assertEquals("テスト(3件)", text(list, R.id.title_text));
        // newest delivery first
        List<String> first = AppTestSupport.texts(rows.getAdapter().getView(0, null, rows));
        assertTrue(first.toString(), first.contains("第3回 総合テスト") && first.contains("全3問 / 解答0問 / 正解0問"));

        shadowOf(rows).performItemClick(0);
        Intent open = shadowOf(list).getNextStartedActivity();
        // The exam's ids in its own order, all three of them since nothing is answered yet.
        assertArrayEquals(new int[]{40113007, 42113042, 42112044}, open.getIntArrayExtra("question_id_list"));
        ExamQuestionActivity exam = AppTestSupport.start(open);

        // options shown in the exam's options_order: the correct ones sit at 3, 2 and 4
        answer(exam, 3);
        // The counter only moves once the answer has been handled, which happens off the main
        // thread.
        AppTestSupport.waitFor(() -> text(exam, R.id.count_text).equals("2/3"));
        answer(exam, 1);
        AppTestSupport.waitFor(() -> text(exam, R.id.count_text).equals("3/3"));
        answer(exam, 4);
        AppTestSupport.waitFor(() -> shadowOf(exam).peekNextStartedActivity() != null);

        List<JsonObject> posted = server.received("postExamResults.php");
        assertEquals(3, posted.size());
        // Answers carry the option's own number, not the place tapped: place 3 of the first
        // question sends "1", and place 1 of the second sends "2", which is wrong.
        String[][] expected = {{"40113007", "correct", "[\"1\"]"}, {"42113042", "incorrect", "[\"2\"]"}, {"42112044", "correct", "[\"1\"]"}};
        for (int i = 0; i < 3; i++) {
            assertEquals("3", posted.get(i).get("exam_id").getAsString());
            assertEquals(expected[i][0], posted.get(i).get("question_id").getAsString());
            assertEquals(expected[i][1], posted.get(i).get("result").getAsString());
            assertEquals(expected[i][2], posted.get(i).get("answers").toString());
            assertEquals(ExamServer.USER_ID, posted.get(i).get("user_id").getAsString());
        }

        // Takes the intent that was only peeked at while waiting.
        Intent resultIntent = shadowOf(exam).getNextStartedActivity();
        assertEquals(ExamResultActivity.class.getName(), resultIntent.getComponent().getClassName());
        ExamResultActivity result = AppTestSupport.start(resultIntent);
        assertEquals("3 問", text(result, R.id.number_of_questions));
        assertEquals("3 問", text(result, R.id.number_of_answers));
        assertEquals("2 問", text(result, R.id.number_of_corrects));
        // 2 of 3 correct shows 66 %, not 67, so the percentage is cut off rather than rounded.
        assertEquals("66 %", text(result, R.id.percentage_of_correct_answers));
        // exam answers are not review totals
        assertTrue(server.received("postReviewResults.php").isEmpty());

        // back to the list: the answered exam has left it, and only later exams are asked for (204)
        result.findViewById(R.id.BackToTop).performClick();
        // Opens the list from the intent that BackToTop started.
        ExamlistActivity again = openList(shadowOf(result).getNextStartedActivity());
        // The second fetch asks only for exams after id 3, the newest stored one.
        assertEquals("3", server.received("getExaminations.php").get(1).get("immediate_delivery_id").getAsString());
        assertEquals("テスト(2件)", text(again, R.id.title_text));
    }

    @Test
    public void declinedAnswerIsNotSentAndExamResumesAtItsOpenQuestions() {
        AppTestSupport.registerUser();
        ExamlistActivity list = openList();
        ListView rows = list.findViewById(R.id.listview);
        shadowOf(rows).performItemClick(2);   // 第1回, 5 questions
        ExamQuestionActivity exam = AppTestSupport.start(shadowOf(list).getNextStartedActivity());
        LinearLayout options = exam.findViewById(R.id.option_button_group);

        // Tapping an option opens the send confirmation; declining it must leave the option
        // untagged, the counter at 1/5 and nothing posted.
        options.getChildAt(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.FALSE, options.getChildAt(0).getTag());
        assertEquals("1/5", text(exam, R.id.count_text));
        assertTrue(server.received("postExamResults.php").isEmpty());

        answer(exam, 1);   // 40112003 in order 2,4,1,3: its answer 2 is shown first
        AppTestSupport.waitFor(() -> text(exam, R.id.count_text).equals("2/5"));
        assertEquals("[\"2\"]", server.received("postExamResults.php").get(0).get("answers").toString());

        ExamlistActivity again = openList();
        ListView rows2 = again.findViewById(R.id.listview);
        List<String> row = AppTestSupport.texts(rows2.getAdapter().getView(2, null, rows2));
        // The row now reports one question answered and correct.
        assertTrue(row.toString(), row.contains("全5問 / 解答1問 / 正解1問"));
        shadowOf(rows2).performItemClick(2);
        // Reopening sends only the four unanswered ids in exam order; the answered 40112003 is
        // left out.
        assertArrayEquals(new int[]{40113004, 40113010, 40113016, 40112015},
                shadowOf(again).getNextStartedActivity().getIntArrayExtra("question_id_list"));
    }

    @Test
    public void unauthorizedFetchOrPostResetsActivation() {
        // refused with no exam stored: the error screen stays, the title screen does not follow
        AppTestSupport.prefs().edit().putString("user_id", ExamServer.USER_ID).putString("password", "wrong").apply();
        ExamlistActivity first = Robolectric.buildActivity(ExamlistActivity.class).setup().get();
        AppTestSupport.waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
        assertUnauthorized(first);
        // Unlike an empty list, the refusal leaves the error screen in place; after 700 ms nothing
        // else has started.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(first).getNextStartedActivity());

        AppTestSupport.registerUser();
        ExamlistActivity list = openList();
        shadowOf((ListView) list.findViewById(R.id.listview)).performItemClick(0);
        ExamQuestionActivity exam = AppTestSupport.start(shadowOf(list).getNextStartedActivity());

        // Breaks the password only after the exam is open, so the refusal comes from posting the
        // answer.
        AppTestSupport.prefs().edit().putString("password", "wrong").apply();
        answer(exam, 3);
        AppTestSupport.waitFor(() -> shadowOf(exam).peekNextStartedActivity() != null);
        assertUnauthorized(exam);
        // The refused answer is not stored locally: the question keeps status 0.
        assertEquals(0, ExamDataHelper.getInstance(exam).getExamQuestion(3, 40113007).status);

        // assertUnauthorized checked that the password was removed, so it is set wrong again to
        // make the next fetch fail.
        AppTestSupport.prefs().edit().putString("password", "wrong").apply();
        ExamlistActivity refused = Robolectric.buildActivity(ExamlistActivity.class).setup().get();
        AppTestSupport.waitFor(() -> shadowOf(refused).peekNextStartedActivity() != null);
        assertUnauthorized(refused);
    }

    @Test
    public void offlineOrNothingOpenLeadsBackToTitle() {
        AppTestSupport.registerUser();
        ConnectivityManager cm = (ConnectivityManager) AppTestSupport.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored for the second half of the test.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ExamlistActivity offline = Robolectric.buildActivity(ExamlistActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(offline.getString(R.string.error_not_online), shadowOf(dialog).getMessage());
        // Confirming the offline dialog leads to the title screen, with no request made.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TitleActivity.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
        assertTrue(server.received("getExaminations.php").isEmpty());

        // online, not registered: nothing is fetched and no exam is stored
        shadowOf(cm).setActiveNetworkInfo(online);
        // Clearing the preferences removes the account, so nothing is fetched.
        AppTestSupport.prefs().edit().clear().apply();
        ExamlistActivity empty = Robolectric.buildActivity(ExamlistActivity.class).setup().get();
        assertEquals("未解答のテストはありません。", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        // The title screen follows 700 ms after the toast.
        assertEquals(TitleActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
        assertTrue(server.received("getExaminations.php").isEmpty());
    }

    @Test
    public void questionMissingFromMasterDataIsLeftThroughItsDialog() {
        AppTestSupport.registerUser();
        openList();
        // 99999999 is not in master data, and 40113004 is, so the dialog shows for the first
        // question only.
        Intent intent = new Intent(AppTestSupport.context(), ExamQuestionActivity.class)
                .putExtra("section_id", 1).putExtra("section_name", "第1回 必修問題テスト")
                .putExtra("question_id_list", new int[]{99999999, 40113004});
        ExamQuestionActivity exam = AppTestSupport.start(intent);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.onBackPressed();
        // Back does not close the dialog; only one of its buttons leaves it.
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // スキップして次の問題へ
        shadowOf(Looper.getMainLooper()).idle();
        // Skipping moves to the second and last question.
        assertEquals("2/2", text(exam, R.id.count_text));
    }

    private static ExamlistActivity openList() {
        return openList(new Intent(AppTestSupport.context(), ExamlistActivity.class));
    }

    private static ExamlistActivity openList(Intent intent) {
        ExamlistActivity list = AppTestSupport.start(intent);
        ListView rows = list.findViewById(R.id.listview);
        // The adapter is only set once the list's background load finishes, so returning earlier
        // would see no rows.
        AppTestSupport.waitFor(() -> rows.getAdapter() != null);
        return list;
    }

    /** Taps the option shown at this place and confirms the send. */
    private static void answer(ExamQuestionActivity exam, int place) {
        ((LinearLayout) exam.findViewById(R.id.option_button_group)).getChildAt(place - 1).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Confirms the dialog is the send confirmation before accepting it.
        assertEquals(exam.getString(R.string.confirm_send_exam), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * An unauthorized result must start ErrorActivity with code 2 and must remove the stored
     * password.
     */
    private static void assertUnauthorized(Activity from) {
        Intent error = shadowOf(from).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        assertEquals(2, error.getIntExtra("error_code", 0));
        assertFalse(AppTestSupport.prefs().contains("password"));
    }

}
