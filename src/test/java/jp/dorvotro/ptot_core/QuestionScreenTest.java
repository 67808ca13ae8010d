/*
 * Robolectric tests of the study question screen and, through the review list, of the exam
 * question screen. Every test uses a fresh stub server with the master question data installed.
 * openSection walks the study list, the condition screen and its start button the way a user does.
 * The tests then click option buttons, menu items, navigation buttons and swipes, and check both
 * the views and what was stored. Stored results are read back through ProgressStatusDataHelper for
 * study mode and UserDataHelper for the review session.
 */
package jp.dorvotro.ptot_core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static jp.dorvotro.ptot_core.AppTestSupport.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.dorvotro.stubserver.ExamServer;
import jp.zentara.kokunavi.model.ExamDataHelper;
import jp.zentara.kokunavi.model.ProgressStatus;
import jp.zentara.kokunavi.model.ProgressStatusDataHelper;
import jp.zentara.kokunavi.model.UserDataHelper;

/**
 * The question screen. Study mode over section 41 糖尿病のある患者の看護 (options in stored
 * order): 42113031 two answers (1 and 3, five options), 42113032 answer 4, 42112033 answer 1 (four
 * options, no rate). True/false through the review screens, over sample exam 1.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionScreenTest {
    /**
     * The study progress table name, which getProgressStatus takes to read study-mode rows.
     */
    static final String STUDY = ProgressStatusDataHelper.TBL_STUDY;
    ExamServer server;

    @Before
    public void setUp() {
        server = AppTestSupport.fresh();
        // Every test reads questions from this master data.
        AppTestSupport.installMaster();
    }

    /** Study list → 成人看護 / 糖尿病のある患者の看護 → 開始, as a user goes there. */
    static StudyQuestionActivity openSection41() {
        return openSection(3, 0);
    }

    static StudyQuestionActivity openSection(int group, int child) {
        // Builds the study list, clicks the section through StudyTest.clickSection, starts the
        // condition screen, presses start and starts the question screen from the intent it sends.
        StudylistActivity list = Robolectric.buildActivity(StudylistActivity.class).setup().get();
        StudyConditionActivity condition = AppTestSupport.start(StudyTest.clickSection(list, group, child));
        AppTestSupport.tagged(condition, "start").performClick();
        return AppTestSupport.start(shadowOf(condition).getNextStartedActivity());
    }

    /**
     * number is 1-based: option 1 is child 0 of option_button_group.
     */
    static void option(Activity a, int number) {
        ((ViewGroup) a.findViewById(R.id.option_button_group)).getChildAt(number - 1).performClick();
    }


    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both give false.
     */
    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the stored study progress for a question; the tests expect null when nothing was
     * recorded.
     */
    static ProgressStatus progress(int questionId) {
        return ProgressStatusDataHelper.getInstance(AppTestSupport.context()).getProgressStatus(STUDY, questionId);
    }

    /**
     * Runs the queued main-looper tasks, so a dialog click has taken effect before the asserts.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rightWrongTwoAnswersShowAnswerAndPrevNext() {
        StudyQuestionActivity q = openSection41();
        assertEquals("糖尿病のある患者の看護", text(q, R.id.title_text));
        // The counter shows position and total: question 1 of the section's 3.
        assertEquals("1/3", text(q, R.id.count_text));
        assertTrue(text(q, R.id.question_text).endsWith("2つ選べ。"));
        // The info line ends with the question number and its star rating.
        assertTrue(text(q, R.id.info_text).endsWith("問題番号:31 [★★★]"));
        assertTrue(shown(q, R.id.option_button_5));

        // Two answers: one pick is not judged yet, a pick toggled off is dropped, the second pick is.
        option(q, 1);
        // A second click on 1 toggles it off, so after 3 only one pick is held and nothing is
        // judged.
        option(q, 1);
        option(q, 3);
        assertFalse(shown(q, R.id.result_text));
        // Now the picks are {1, 3}, both answers, and the result is judged at once.
        option(q, 1);
        assertEquals("正解", text(q, R.id.result_text));
        assertTrue(shown(q, R.id.exposition_text));
        // The correct-answer rate is appended to the explanation.
        assertTrue(text(q, R.id.exposition_text).endsWith("【正答率48%】"));
        assertTrue(shown(q, R.id.enter_button));
        // Status 1 is stored for a right answer; the wrong answer below stores 2.
        assertEquals(1, progress(42113031).status);
        // Answered: further picks are ignored.
        option(q, 2);
        // Once a question is answered, clicking another option changes nothing.
        assertEquals("正解", text(q, R.id.result_text));

        AppTestSupport.tagged(q, "next").performClick();
        assertEquals("2/3", text(q, R.id.count_text));
        assertFalse(shown(q, R.id.result_text));
        option(q, 2);
        // With one answer, a single pick is judged at once; 2 is wrong here.
        assertEquals("不正解", text(q, R.id.result_text));
        assertEquals(2, progress(42113032).status);
        // The right option (4) is marked in the option list.
        TableRow right = (TableRow) ((TableLayout) q.findViewById(R.id.option_list)).getChildAt(3);
        assertEquals(Util.getColor(q, R.color.correct_option_text_bg), ((ColorDrawable) right.getChildAt(0).getBackground()).getColor());

        // The enter button also moves to the next question.
        AppTestSupport.tagged(q, "enter").performClick();
        assertEquals("3/3", text(q, R.id.count_text));
        // The third question has four options, so the fifth button and text are hidden.
        assertFalse(shown(q, R.id.option_button_5));
        assertFalse(shown(q, R.id.option_text_5));
        // Show answer: the explanation without a result recorded, and the options locked.
        q.findViewById(R.id.show_answer).performClick();
        assertEquals("解説", text(q, R.id.result_text));
        assertEquals("低血糖では冷汗、動悸、手指の振戦などがみられる。口渇と多尿は高血糖の症状である。", text(q, R.id.exposition_text));
        assertFalse(q.findViewById(R.id.show_answer).isEnabled());
        option(q, 1);
        assertEquals("解説", text(q, R.id.result_text));
        // Show answer records no progress for the question.
        assertNull(progress(42112033));

        // Next on the last question asks; いいえ stays.
        AppTestSupport.tagged(q, "next").performClick();
        // On the last question, next opens a confirm dialog; the negative button keeps the user on
        // this screen.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(q).getNextStartedActivity());

        AppTestSupport.tagged(q, "prev").performClick();
        assertEquals("2/3", text(q, R.id.count_text));
        // Going back shows question 2 without its earlier result and with show answer enabled
        // again.
        assertFalse(shown(q, R.id.result_text));
        assertTrue(q.findViewById(R.id.show_answer).isEnabled());
        AppTestSupport.tagged(q, "prev").performClick();
        // Two presses from 2/3 end at 1/3: the first goes back and the second, on the first
        // question, stays there.
        AppTestSupport.tagged(q, "prev").performClick();
        assertEquals("1/3", text(q, R.id.count_text));
    }

    @Test
    public void postitStarShareAndEndFromTheMenu() {
        StudyQuestionActivity q = openSection41();
        View menu = AppTestSupport.tagged(q, "menu");
        menu.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The menu has three items: add a sticky note, share, and end study.
        assertEquals(Arrays.asList("付箋をつける", "共有する", "学習終了"), Arrays.asList(shadowOf(dialog).getItems()));
        // Item 0 shows the sticky-note image and sets the star flag in the stored progress.
        shadowOf(dialog).clickOnItem(0);
        assertTrue(shown(q, R.id.postit_image));
        assertTrue(progress(42113031).star);
        // Answering keeps the star.
        option(q, 1);
        option(q, 3);
        // Answering updates the status and keeps the star.
        assertEquals(1, progress(42113031).status);
        assertTrue(progress(42113031).star);

        // The star is read back when the question is shown again.
        AppTestSupport.tagged(q, "next").performClick();
        // The image follows each question's own stored star, so it is hidden on question 2 and
        // shown again on question 1.
        assertFalse(shown(q, R.id.postit_image));
        AppTestSupport.tagged(q, "prev").performClick();
        assertTrue(shown(q, R.id.postit_image));
        menu.performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With a star set, item 0 becomes the remove action.
        assertEquals("付箋をはずす", shadowOf(dialog).getItems()[0].toString());
        shadowOf(dialog).clickOnItem(0);
        // Removing the note hides the image as INVISIBLE, not GONE, and clears only the star.
        assertEquals(View.INVISIBLE, q.findViewById(R.id.postit_image).getVisibility());
        assertFalse(progress(42113031).star);
        assertEquals(1, progress(42113031).status);

        menu.performClick();
        // Item 1 shares through a chooser wrapping a text/plain ACTION_SEND intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chooser = shadowOf(q).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String info = text(q, R.id.info_text);
        assertEquals(info, send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is the info line, a newline, the question, a blank line, then "n:text" for each
        // option in stored order, joined by ", ".
        assertEquals(info + "\n" + text(q, R.id.question_text) + "\n\n"
                + "1:食事は1日3回規則正しくとる, 2:空腹時は果物を多めにとる, 3:食物繊維の多い食品を取り入れる, "
                + "4:外食は一切禁止する, 5:夕食を1日で最も多い量にする", send.getStringExtra(Intent.EXTRA_TEXT));

        // 学習終了 goes to the result at once, with the session's counts.
        menu.performClick();
        // Item 2 ends the session at once: 3 questions, 1 answered and 1 right, since only
        // question 1 was answered.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent result = shadowOf(q).getNextStartedActivity();
        assertEquals(StudyResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(3, result.getIntExtra("number_of_questions", 0));
        assertEquals(1, result.getIntExtra("number_of_answers", 0));
        assertEquals(1, result.getIntExtra("number_of_corrects", 0));
    }

    @Test
    public void sharingAQuestionWithItsImageUnderDefaultStorage() {
        // バイタルサインの観察: 40113010 with its ECG image comes first.
        StudyQuestionActivity q = openSection(1, 0);
        // This first question of the section has an image, so sharing attaches a file.
        assertTrue(shown(q, R.id.question_image));
        AppTestSupport.tagged(q, "menu").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chooser = shadowOf(q).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream's path is ecg_40113010.jpg in the app's files directory, and the file
        // is not empty.
        File image = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(q.getFilesDir(), "ecg_40113010.jpg"), image);
        assertTrue(image.length() > 0);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("心電図を別に示す。"));

        // The image cannot be saved (a folder stands at its name): the text is shared alone.
        assertTrue(image.delete() && image.mkdir());
        AppTestSupport.tagged(q, "menu").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        send = shadowOf(q).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("心電図を別に示す。"));
    }

    @Test
    public void anAnswerGivenAgainWronglyIsNotCountedCorrect() {
        StudyQuestionActivity q = openSection41();
        option(q, 1);
        option(q, 3);
        assertEquals("正解", text(q, R.id.result_text));
        AppTestSupport.tagged(q, "next").performClick();
        AppTestSupport.tagged(q, "prev").performClick();
        // After next and prev the answered question takes picks again; 2 and 4 is a wrong pair.
        option(q, 2);
        option(q, 4);
        assertEquals("不正解", text(q, R.id.result_text));

        AppTestSupport.tagged(q, "menu").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ResultActivity result = AppTestSupport.start(shadowOf(q).getNextStartedActivity());
        // The session counts the question once, as answered but not right.
        assertEquals("1 問", text(result, R.id.number_of_answers));
        assertEquals("0 問", text(result, R.id.number_of_corrects));
        // The stored status follows the latest answer, 2, not the first right one.
        assertEquals(2, progress(42113031).status);
    }

    /** A quick horizontal fling over the question, as a finger makes it. */
    static void fling(View v, float fromX, float toX) {
        // Sends a down at fromX, three moves 10 ms apart at quarter steps and an up at toX 40 ms
        // in; for 600→100 the moves fall at 475, 350 and 225.
        long t = SystemClock.uptimeMillis();
        float y = 300;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 3; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, y, 0));
        // Idling one second lets any posted work from the gesture run before the counter is
        // checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void swipingMovesBetweenQuestions() {
        StudyQuestionActivity q = openSection41();
        View scroll = q.findViewById(R.id.main_scroll);
        // A leftward fling goes to the next question; a rightward one goes back.
        fling(scroll, 600, 100);
        assertEquals("2/3", text(q, R.id.count_text));
        fling(scroll, 100, 600);
        assertEquals("1/3", text(q, R.id.count_text));
        // Too short a move does nothing.
        fling(scroll, 300, 250);
        assertEquals("1/3", text(q, R.id.count_text));
    }

    @Test
    public void trueFalseQuestionInAReviewSession() {
        AppTestSupport.registerUser();
        // Building the exam list fetches the exams from the stub server; the wait ends when exam 1
        // has its 5 question ids.
        Robolectric.buildActivity(ExamlistActivity.class).setup();
        ExamDataHelper exams = ExamDataHelper.getInstance(AppTestSupport.context());
        AppTestSupport.waitFor(() -> exams.getExamQuestionIdList(1, "").length == 5);
        // Exam 1 answered through, as the exam screen leaves it: it moves to the review list.
        for (int id : exams.getExamQuestionIdList(1, "")) {
            // Each question of exam 1 is marked with status 1 and answer "[1]".
            exams.updateExamQuestionStatus(1, id, 1, "[1]");
        }
        ReviewlistActivity reviews = Robolectric.buildActivity(ReviewlistActivity.class).setup().get();
        ListView rows = reviews.findViewById(R.id.listview);
        AppTestSupport.waitFor(() -> rows.getAdapter() != null);
        int row = 0;
        while (!"1".equals(((Map<?, ?>) rows.getAdapter().getItem(row)).get("ID"))) row++;
        // Clicking the row starts the condition screen, and its start button starts
        // QuestionActivity.
        rows.performItemClick(null, row, row);
        ConditionActivity condition = AppTestSupport.start(shadowOf(reviews).getNextStartedActivity());
        AppTestSupport.tagged(condition, "start").performClick();
        Intent started = shadowOf(condition).getNextStartedActivity();
        assertEquals(QuestionActivity.class.getName(), started.getComponent().getClassName());
        QuestionActivity q = AppTestSupport.start(started);

        // Two next presses reach question 3, the one with an image; one more reaches the
        // true/false question 4.
        AppTestSupport.tagged(q, "next").performClick();
        AppTestSupport.tagged(q, "next").performClick();
        // 40113010 comes with its image.
        assertTrue(shown(q, R.id.question_image));
        AppTestSupport.tagged(q, "next").performClick();
        assertEquals("4/5", text(q, R.id.count_text));
        assertFalse(shown(q, R.id.question_image));
        // For a true/false question, the true/false buttons replace the option buttons and the
        // option list.
        assertTrue(shown(q, R.id.tf_button_group));
        assertFalse(shown(q, R.id.option_button_group));
        assertFalse(shown(q, R.id.option_list));

        // ○ is right; × is chosen.
        ViewGroup tf = q.findViewById(R.id.tf_button_group);
        // Child 1 is ×, which is wrong here; child 0 is ○.
        tf.getChildAt(1).performClick();
        assertEquals("不正解", text(q, R.id.result_text));
        assertTrue(shown(q, R.id.exposition_text));
        // After the answer, clicking ○ leaves the result unchanged.
        tf.getChildAt(0).performClick();
        assertEquals("不正解", text(q, R.id.result_text));
        // Status 2, wrong, is stored for question 40113016 of exam 1.
        assertEquals(2, UserDataHelper.getInstance(q).getAnswerStatus(1, 40113016).status);
    }
}
