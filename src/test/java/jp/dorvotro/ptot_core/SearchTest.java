/*
 * Drives the keyword search screens over the sample master database, each test starting from a
 * fresh stub, the master data and a registered user. search() types keywords and presses the
 * search button. It returns the ids handed to SearchedlistActivity, or null when a dialog appears
 * instead. chooseCondition sets the answer-status filter on the search screen through its chooser
 * dialog. Other tests deselect rows in the result list before study starts, and change the
 * settings grids whose saved choices later searches read. A screen built anew reloads what earlier
 * screens saved.
 */
package jp.dorvotro.ptot_core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import jp.dorvotro.stubserver.ExamServer;
import jp.zentara.kokunavi.model.ProgressStatusDataHelper;

/**
 * The keyword search (StudyWordsSearchActivity → SearchedlistActivity →
 * StudyQuestionActivity) and its settings (SearchSettingsActivity), over the sample master.db
 * (keywords in src/main/db/master.sql). The query's own rules are in ModelRulesTest.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    ExamServer server;

    @Before
    public void setUp() {
        server = AppTestSupport.fresh();
        AppTestSupport.installMaster();
        AppTestSupport.registerUser();
    }

    /**
     * Runs pending main-looper work so clicks, dialogs and list updates take effect before
     * assertions.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call creates and resumes a new search screen, which loads the saved keywords and AND/OR
     * choice.
     */
    static StudyWordsSearchActivity open() {
        return Robolectric.buildActivity(StudyWordsSearchActivity.class).setup().get();
    }

    /** Types the keywords, presses 検索 and returns the ids sent to the result list (null: none opened). */
    static int[] search(StudyWordsSearchActivity a, String keywords) {
        ((EditText) a.findViewById(R.id.keywords_input)).setText(keywords);
        AppTestSupport.tagged(a, "search").performClick();
        idle();
        // No started activity means the search ended in a dialog, which callers read with
        // dialogMessage.
        Intent next = shadowOf(a).getNextStartedActivity();
        if (next == null) return null;
        assertEquals(SearchedlistActivity.class.getName(), next.getComponent().getClassName());
        return next.getIntArrayExtra("question_id_list");
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Picks the condition at index in the chooser and confirms; idle() lets the chosen label show.
     */
    static void chooseCondition(StudyWordsSearchActivity a, int index) {
        AppTestSupport.tagged(a, "condition").performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(index);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void keywordsAndOrNoHitAndOverMax() {
        StudyWordsSearchActivity a = open();
        // AND, keywords split on a full-width space
        assertArrayEquals(new int[]{40113007, 42113042}, search(a, "血圧　高齢者"));
        // With OR the same two keywords match 8 questions instead of 2.
        a.findViewById(R.id.segmented_button_or).performClick();
        assertEquals(8, search(a, "血圧 高齢者").length);
        // the OR choice and the keywords are kept for the next visit
        StudyWordsSearchActivity again = open();
        assertEquals("血圧 高齢者", ((EditText) again.findViewById(R.id.keywords_input)).getText().toString());
        // On the new screen the saved OR choice shows as tag "0" on the AND button.
        assertEquals("0", again.findViewById(R.id.segmented_button_and).getTag());
        // full-width digits are searched as half-width ones
        assertArrayEquals(new int[]{40900101}, search(a, "演習１０１"));

        // A search with no hits and input of blanks alone both end in the zero-result dialog and
        // open nothing.
        assertNull(search(a, "透析"));
        assertEquals(a.getString(R.string.search_result_zero), dialogMessage());
        assertNull(search(a, "   "));
        assertEquals(a.getString(R.string.search_result_zero), dialogMessage());
        // 演習 matches 101 questions, more than the limit of 100, so the dialog reports both numbers
        // and no list opens.
        assertNull(search(a, "演習"));
        assertEquals(String.format(a.getString(R.string.search_result_max), 100, 101), dialogMessage());
    }

    @Test
    public void answerStatusFilter() {
        ProgressStatusDataHelper ps = ProgressStatusDataHelper.getInstance(AppTestSupport.context());
        // Study progress: 40113007 is right (1), 42113042 is wrong (2), and 42113041 is only
        // starred.
        ps.setProgressStatus(ProgressStatusDataHelper.TBL_STUDY, 40113007, 1);
        ps.setProgressStatus(ProgressStatusDataHelper.TBL_STUDY, 42113042, 2);
        ps.flipAnswerStar(ProgressStatusDataHelper.TBL_STUDY, 42113041);
        StudyWordsSearchActivity a = open();

        chooseCondition(a, StudyWordsSearchActivity.OPTION_TYPE_NOTYET);
        assertEquals("未解答の問題", ((TextView) a.findViewById(R.id.condition_sub_text)).getText().toString());
        // 高齢者 has 5 hits. Removing the answered 40113007 and 42113042 leaves 3, the starred
        // 42113041 among them, since a star is not an answer.
        assertArrayEquals(new int[]{42113041, 40112011, 42112043}, search(a, "高齢者"));
        chooseCondition(a, StudyWordsSearchActivity.OPTION_TYPE_WRONG_ANSWERED);
        assertArrayEquals(new int[]{42113042}, search(a, "高齢者"));
        // Index 4 picks the starred condition, which keeps only 42113041.
        chooseCondition(a, 4); // 付箋をつけた問題
        assertArrayEquals(new int[]{42113041}, search(a, "高齢者"));
        // a filter that keeps nothing is a search without hits
        chooseCondition(a, StudyWordsSearchActivity.OPTION_TYPE_CORRECT_ANSWERED);
        // No インスリン hit has a right answer, so the filter leaves nothing.
        assertNull(search(a, "インスリン"));
        assertEquals(a.getString(R.string.search_result_zero), dialogMessage());
    }

    @Test
    public void deselectRowsBeforeStarting() {
        StudyWordsSearchActivity a = open();
        ((EditText) a.findViewById(R.id.keywords_input)).setText("血圧 高齢者");
        AppTestSupport.tagged(a, "search").performClick();
        SearchedlistActivity list = AppTestSupport.start(shadowOf(a).getNextStartedActivity());
        // idle() lets the list lay out its rows so getChildAt returns them.
        idle();
        TextView title = list.findViewById(R.id.title_text);
        // The title shows selected over total, and every row starts selected.
        assertEquals("検索結果(2/2件)", title.getText().toString());
        ListView lv = list.findViewById(R.id.listview);
        View row = lv.getChildAt(0);
        assertEquals(Arrays.asList("113回(2024) 午後7問 [　★★]\n必修 人体の構造と機能", "高齢者の血圧測定で適切なのはどれか。"),
                AppTestSupport.texts(row));

        ((CheckBox) row.findViewById(R.id.checkbox)).performClick();
        // Unchecking the first row lowers the selected count to 1.
        assertEquals("検索結果(1/2件)", title.getText().toString());
        AppTestSupport.tagged(list, "start").performClick();
        Intent study = shadowOf(list).getNextStartedActivity();
        assertEquals(StudyQuestionActivity.class.getName(), study.getComponent().getClassName());
        // Only the still selected 42113042 is passed to study, under the keyword search's section
        // name.
        assertArrayEquals(new int[]{42113042}, study.getIntArrayExtra("question_id_list"));
        assertEquals("キーワード検索", study.getStringExtra("section_name"));
        StudyQuestionActivity q = AppTestSupport.start(study);
        assertTrue(((TextView) q.findViewById(R.id.question_text)).getText().toString().startsWith("Cさんの血圧は150/90 mmHg"));

        // nothing left selected: reported, nothing opened
        ((CheckBox) lv.getChildAt(1).findViewById(R.id.checkbox)).performClick();
        assertEquals("検索結果(0/2件)", title.getText().toString());
        AppTestSupport.tagged(list, "start").performClick();
        // With nothing selected, start shows a dialog and opens nothing.
        assertEquals("選択されている問題がありません", dialogMessage());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    /**
     * Clicks a grid cell through the GridView, so its item click listener runs with the cell's
     * view, position and id.
     */
    static void tap(Activity s, int block, int position) {
        GridView g = s.findViewById(block).findViewById(R.id.gridview);
        g.performItemClick(g.getChildAt(position), position, g.getItemIdAtPosition(position));
    }

    /**
     * Reads the item's selection flag from the adapter, not from the cell view.
     */
    static boolean selected(Activity s, int block, int position) {
        GridView g = s.findViewById(block).findViewById(R.id.gridview);
        return ((SelectableGridItem<?>) g.getItemAtPosition(position)).isSelected;
    }

    @Test
    public void settingsGridChoicesAreSavedAndNarrowTheSearch() {
        StudyWordsSearchActivity a = open();
        // Baseline: 5 hits with every setting on.
        assertEquals(5, search(a, "高齢者").length);
        AppTestSupport.tagged(a, "search_setting").performClick();
        SearchSettingsActivity s = AppTestSupport.start(shadowOf(a).getNextStartedActivity());
        idle();
        List<String> shown = AppTestSupport.texts(s.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("年度", "2024年", "2023年", "必修", "人体の構造と機能",
                "状況設定", "老年看護", "難易度", "易", "普", "難")));

        // Each tap turns one cell off; together the three leave only one of the 5 hits.
        tap(s, R.id.grid_year, 1);      // 2023年 off
        tap(s, R.id.grid_chapter1, 0);  // 人体の構造と機能 off
        tap(s, R.id.grid_taxonomy, 0);  // 易 off
        // The on-screen back button saves the choices and finishes the screen.
        AppTestSupport.tagged(s, "back").performClick();
        assertTrue(s.isFinishing());
        assertArrayEquals(new int[]{42113042}, search(a, "高齢者"));

        // A new settings screen shows the saved choices: the tapped cells off, the others still
        // on.
        SearchSettingsActivity back = Robolectric.buildActivity(SearchSettingsActivity.class).setup().get();
        assertFalse(selected(back, R.id.grid_year, 1));
        assertTrue(selected(back, R.id.grid_year, 0));
        assertFalse(selected(back, R.id.grid_chapter1, 0));
        assertTrue(selected(back, R.id.grid_chapter2, 1));
        assertFalse(selected(back, R.id.grid_taxonomy, 0));
        // a choice taken back is saved too (system back key)
        tap(back, R.id.grid_taxonomy, 0);
        // The system back key saves too: with easy on again, 42113041 joins the result.
        back.onBackPressed();
        assertArrayEquals(new int[]{42113041, 42113042}, search(a, "高齢者"));
    }
}
