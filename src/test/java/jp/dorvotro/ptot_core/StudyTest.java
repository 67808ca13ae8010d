/*
 * Walks the study flow over master.db data, with an installed master and a fresh stub server. It
 * clicks views as a user would and starts each next screen from the intent the previous one
 * recorded. clickSection and shown find rows of the ExpandableListView by flat position and
 * subtract the first visible position, because getChildAt indexes only laid-out rows; a group must
 * be expanded before its children have rows. Answers are read back from ProgressStatusDataHelper's
 * study table, which the session writes and the condition screen filters on. condition picks an
 * entry of the 対象 dialog, confirms it and idles the looper so posted work finishes before counts
 * are read.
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
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import jp.dorvotro.stubserver.ExamServer;
import jp.zentara.kokunavi.model.ProgressStatusDataHelper;

/**
 * StudylistActivity → StudyConditionActivity → StudyQuestionActivity → StudyResultActivity,
 * over section 11 呼吸器系 of master.db: 40113004 (普, answer 1), 40113005 (難, answer 2), 40112003
 * (易), in that order.
 */
@RunWith(RobolectricTestRunner.class)
public class StudyTest {
    static final String STUDY = ProgressStatusDataHelper.TBL_STUDY;
    ExamServer server;

    @Before
    public void setUp() {
        server = AppTestSupport.fresh();
        AppTestSupport.installMaster();
    }

    static StudylistActivity studylist() {
        return Robolectric.buildActivity(StudylistActivity.class).setup().get();
    }

    /** Expands the group and clicks the section's row as a user does; the intent it starts. */
    static Intent clickSection(StudylistActivity list, int group, int child) {
        ExpandableListView lv = list.findViewById(R.id.expandable_listview);
        // The flat position of the group header, used to click it and expand the group.
        int pos = lv.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        lv.performItemClick(lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, group);
        // Idling lets the expanded children be laid out before their row is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        pos = lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        lv.performItemClick(lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, child);
        // The intent the child click started, or null if none.
        return shadowOf(list).getNextStartedActivity();
    }

    /** The texts of a group row (child -1) or a child row as the list shows them. */
    static List<String> shown(StudylistActivity list, int group, int child) {
        ExpandableListView lv = list.findViewById(R.id.expandable_listview);
        // A negative child selects the group header row.
        long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
                : ExpandableListView.getPackedPositionForChild(group, child);
        return AppTestSupport.texts(lv.getChildAt(lv.getFlatListPosition(packed) - lv.getFirstVisiblePosition()));
    }


    static String row(Activity a, int rowId) {
        // The text view nested in the row; trim drops surrounding whitespace before comparison.
        return ((TextView) a.findViewById(rowId).findViewById(R.id.text)).getText().toString().trim();
    }

    static CheckBox box(Activity a, int rowId) {
        return a.findViewById(rowId).findViewById(R.id.checkbox);
    }

    static int status(int questionId) {
        // Only called for questions the session answered, because an unanswered question has no
        // status row (see 40112003 below).
        return ProgressStatusDataHelper.getInstance(AppTestSupport.context()).getProgressStatus(STUDY, questionId).status;
    }

    @Test
    public void studySessionRecordsProgressShowsResultAndReturnsToList() {
        StudylistActivity list = studylist();
        // Group 0 and its totals before any answer: 6 questions.
        assertEquals(List.of("必修一般 人体の構造と機能", "全6問 / 解答0問 / 正解0問"), shown(list, 0, -1));
        // Chapter 2 leaves its true/false question out: 6 questions, not 7.
        assertEquals(List.of("必修一般 基本的な看護技術", "全6問 / 解答0問 / 正解0問"), shown(list, 1, -1));
        assertEquals(List.of("状況設定 成人看護", "全6問 / 解答0問 / 正解0問"), shown(list, 3, -1));

        Intent toCondition = clickSection(list, 0, 0);
        assertEquals(StudyConditionActivity.class.getName(), toCondition.getComponent().getClassName());
        // Section 11 and technical type 40 are passed on to the condition screen.
        assertEquals(11, toCondition.getIntExtra("section_id", 0));
        assertEquals(40, toCondition.getIntExtra("technical_type", 0));
        StudyConditionActivity condition = AppTestSupport.start(toCondition);
        assertEquals("呼吸器系", text(condition, R.id.title_text));
        assertEquals("全3問 / 解答0問 / 正解0問", text(condition, R.id.progress_text));
        // The default condition takes all 3 of the section's questions.
        assertEquals("問題数： 3 / 3 問", text(condition, R.id.count_text));

        AppTestSupport.tagged(condition, "start").performClick();
        Intent toQuestion = shadowOf(condition).getNextStartedActivity();
        assertEquals(StudyQuestionActivity.class.getName(), toQuestion.getComponent().getClassName());
        StudyQuestionActivity question = AppTestSupport.start(toQuestion);
        ViewGroup options = question.findViewById(R.id.option_button_group);
        // 40113004: option 1 is right; the enter button moves on.
        options.getChildAt(0).performClick();
        AppTestSupport.tagged(question, "enter").performClick();
        // 40113005: option 2 is right, 1 is wrong.
        assertEquals("2/3", text(question, R.id.count_text));
        options.getChildAt(0).performClick();
        AppTestSupport.tagged(question, "enter").performClick();
        // 40112003 left unanswered; next on the last question asks first.
        AppTestSupport.tagged(question, "next").performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("学習を終了します。よろしいですか？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Status 1 for the right answer, 2 for the wrong one; the skipped question gets no row.
        assertEquals(1, status(40113004));
        assertEquals(2, status(40113005));
        assertNull(ProgressStatusDataHelper.getInstance(question).getProgressStatus(STUDY, 40112003));

        Intent toResult = shadowOf(question).getNextStartedActivity();
        assertEquals(StudyResultActivity.class.getName(), toResult.getComponent().getClassName());
        StudyResultActivity result = AppTestSupport.start(toResult);
        assertEquals("3 問", text(result, R.id.number_of_questions));
        assertEquals("2 問", text(result, R.id.number_of_answers));
        assertEquals("1 問", text(result, R.id.number_of_corrects));
        // 1 correct of 2 answered is 50 %; the unanswered question is left out of the percentage.
        assertEquals("50 %", text(result, R.id.percentage_of_correct_answers));

        AppTestSupport.tagged(result, "back").performClick();
        Intent back = shadowOf(result).getNextStartedActivity();
        assertEquals(StudylistActivity.class.getName(), back.getComponent().getClassName());
        // The CLEAR_TOP bit must be set on the way back.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(result.isFinishing());
        StudylistActivity again = AppTestSupport.start(back);
        // The group summary now counts the 2 answers and 1 correct.
        assertEquals("全6問 / 解答2問 / 正解1問", shown(again, 0, -1).get(1));
        // Used only to expand group 0 so its child rows exist; the returned intent is ignored.
        clickSection(again, 0, 0);
        assertEquals(List.of("呼吸器系", "全3問 / 解答2問 / 正解1問"), shown(again, 0, 0));
        assertEquals(List.of("循環器系", "全3問 / 解答0問 / 正解0問"), shown(again, 0, 1));
    }

    /** Picks an entry of the 対象 dialog and confirms it. */
    static void condition(Activity a, int index) {
        AppTestSupport.tagged(a, "condition").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(index);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void conditionFiltersByAnswerStatusStarAndTaxonomy() {
        ProgressStatusDataHelper progress = ProgressStatusDataHelper.getInstance(AppTestSupport.context());
        // Seeds one right answer (普), one wrong answer (難) and one starred but unanswered question
        // (易).
        progress.setProgressStatus(STUDY, 40113004, ProgressStatusDataHelper.CORRECTED);   // 普
        progress.setProgressStatus(STUDY, 40113005, ProgressStatusDataHelper.UNCORRECTED); // 難
        progress.flipAnswerStar(STUDY, 40112003);                                            // 易, starred only

        StudyConditionActivity c = AppTestSupport.start(clickSection(studylist(), 0, 0));
        // 2 answered and 1 correct come from the seeded statuses.
        assertEquals("全3問 / 解答2問 / 正解1問", text(c, R.id.progress_text));
        assertEquals("すべての問題", text(c, R.id.condition_sub_text));

        // Entry 1 keeps only the unanswered 易 question.
        condition(c, 1);
        assertEquals("未解答の問題", text(c, R.id.condition_sub_text));
        assertEquals("1 問", row(c, R.id.taxonomy_easy));
        assertEquals("0 問", row(c, R.id.taxonomy_middle));
        // A level with no matching question has its checkbox disabled.
        assertFalse(box(c, R.id.taxonomy_middle).isEnabled());
        assertEquals("問題数： 1 / 3 問", text(c, R.id.count_text));

        // Entry 2 keeps only 40113005, the 難 question answered wrongly.
        condition(c, 2);
        assertEquals("1 問", row(c, R.id.taxonomy_hard));
        assertEquals("0 問", row(c, R.id.taxonomy_easy));
        assertEquals("問題数： 1 / 3 問", text(c, R.id.count_text));

        // Entry 3 keeps only 40113004, the 普 question answered rightly.
        condition(c, 3);
        assertEquals("1 問", row(c, R.id.taxonomy_middle));
        assertEquals("問題数： 1 / 3 問", text(c, R.id.count_text));

        // Entry 4 keeps only the starred question.
        condition(c, 4);
        assertEquals("付箋をつけた問題", text(c, R.id.condition_sub_text));
        assertEquals("問題数： 1 / 3 問", text(c, R.id.count_text));
        AppTestSupport.tagged(c, "start").performClick();
        Intent started = shadowOf(c).getNextStartedActivity();
        // The started list holds exactly the starred id, and the session is told to return to the
        // study list.
        assertEquals(40112003, started.getIntArrayExtra("question_id_list")[0]);
        assertEquals(1, started.getIntArrayExtra("question_id_list").length);
        assertEquals("StudylistActivity", started.getStringExtra("retActivity"));

        // Unchecking the only row that meets the condition leaves nothing to start.
        box(c, R.id.taxonomy_easy).performClick();
        assertEquals("問題数： 0 / 3 問", text(c, R.id.count_text));
        assertFalse(c.findViewById(R.id.start_button).isEnabled());

        // All, with 易 unchecked: 普 and 難 only, the section total unchanged.
        condition(c, 0);
        // 普 and 難 pass the all condition with 易 unchecked: 2 of 3.
        assertEquals("問題数： 2 / 3 問", text(c, R.id.count_text));
        assertTrue(c.findViewById(R.id.start_button).isEnabled());
    }

    @Test
    public void taxonomyWithoutQuestionsIsDisabledAndUnchecked() {
        // Section 12 循環器系 has no 難 question.
        StudyConditionActivity c = AppTestSupport.start(clickSection(studylist(), 0, 1));
        assertEquals("循環器系", text(c, R.id.title_text));
        assertEquals("0 問", row(c, R.id.taxonomy_hard));
        assertFalse(box(c, R.id.taxonomy_hard).isEnabled());
        // A level with no questions is both disabled and unchecked.
        assertFalse(box(c, R.id.taxonomy_hard).isChecked());
        assertEquals("2 問", row(c, R.id.taxonomy_middle));
        // Leaving out the empty 難 level still takes all 3 questions.
        assertEquals("問題数： 3 / 3 問", text(c, R.id.count_text));
    }
}
