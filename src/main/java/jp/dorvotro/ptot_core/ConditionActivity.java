/*
 * Works out which question ids a session will use. onCreate reads the section from the intent and
 * loads the exam's ids into sec_list. It then draws the progress bar and fills each taxonomy row
 * with a count. Each count, and question_id_list itself, comes from the same two steps:
 * getTaxonomyQuestionList keeps the ids of sec_list whose taxonomy is checked, then
 * filterCondition keeps those that meet condition_index in the stored answers. Picking a new
 * condition in the dialog reruns both the row counts and the total. startActivity may shuffle
 * question_id_list and hands it to QuestionActivity.
 */
package jp.dorvotro.ptot_core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.zentara.kokunavi.model.ExamDataHelper;
import jp.zentara.kokunavi.model.MasterDataHelper;
import jp.zentara.kokunavi.model.Progress;
import jp.zentara.kokunavi.model.Question;
import jp.zentara.kokunavi.model.UserDataHelper;

/**
 * Condition screen for review: narrows one exam's questions by taxonomy and answer state, then
 * starts QuestionActivity with the resulting ids. StudyConditionActivity overrides the question
 * lists, the progress and the start for study mode.
 */
public class ConditionActivity extends Activity {

    /** The three taxonomy rows of the layout and the taxonomy each one stands for. */
    static final int[] TAXONOMY_ROWS = { R.id.taxonomy_easy, R.id.taxonomy_middle, R.id.taxonomy_hard };
    /**
     * Parallel to TAXONOMY_ROWS and TAXONOMY_NAMES: index i of all three arrays must describe the
     * same row, since the loops walk them by one shared index.
     */
    static final int[] TAXONOMIES = { Question.TAXONOMY_EASY, Question.TAXONOMY_MIDDLE, Question.TAXONOMY_HARD };
    /**
     * Labels set on each row's checkbox in setTaxonomies.
     */
    static final String[] TAXONOMY_NAMES = { "易", "普", "難" };

    /**
     * Left null or 0 when there is no intent. chapter_name is only passed on to QuestionActivity,
     * while section_name also titles this screen.
     */
    String chapter_name;
    int section_id;     // 復習では試験ID
    String section_name;

    /**
     * Filled once in onCreate. The count text shows its length as the total, whatever the filters
     * keep.
     */
    int[] sec_list;           // セクションの全問題IDリスト
    /**
     * Replaced on every update_count; startActivity swaps in a shuffled copy when random order is
     * checked.
     */
    int[] question_id_list;   // 出題する問題IDリスト

    /** Index into items: 0 all, 1 unanswered, 2 wrong, 3 correct, 4 starred. */
    int condition_index = 0;
    /**
     * Shared with StudyWordsSearchActivity; its indices must line up with the cases of
     * filterCondition, and update_count shows items[condition_index] as the sub text.
     */
    String[] items = StudyWordsSearchActivity.items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_condition);

        if (getIntent() != null) {
            chapter_name = getIntent().getStringExtra("chapter_name");
            section_id = getIntent().getIntExtra("section_id", 0);
            section_name = getIntent().getStringExtra("section_name");
        }
        ((TextView) findViewById(R.id.title_text)).setText(section_name);

        // Must come before setTaxonomyRows and update_count, which read sec_list.length and would
        // fail on a null array.
        getAllQuestionList();

        Progress progress = getProgress();
        ((TextView) findViewById(R.id.progress_text)).setText(Util.colorCorrectText(this,
                String.format("全%s問 / 解答%s問 / 正解%s問", progress.total_question_count, progress.answered_count, progress.correct_answered_count)));
        ProgressBarView progressBar = (ProgressBarView) findViewById(R.id.progress_bar);
        progressBar.colors = Util.getProgressColors(this);
        // Two bar segments, correct and everything else; e.g. 40 questions with 12 correct gives
        // [12, 28] over a total of 40.
        progressBar.counts = new ArrayList<Integer>(Arrays.asList(progress.correct_answered_count, progress.total_question_count - progress.correct_answered_count));
        progressBar.total = progress.total_question_count;

        setTaxonomyRows();
        // Runs after the rows exist, because it reads their checkbox states through getTaxonomies.
        update_count();

        findViewById(R.id.start_button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    Util.buttonDownAnimation(view);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    Util.buttonUpAnimation(view);
                }
                // Returning false lets the click still reach onButtonClick.
                return false;
            }
        });
    }

    public void onButtonClick(View v) {
        if (v.getTag().equals("back")) {
            finish();
        } else if (v.getTag().equals("start")) {
            // The no-argument startActivity declared below, not Activity's own.
            startActivity();
        } else if (v.getTag().equals("condition")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Cancelling the dialog leaves condition_index unchanged.
            final int[] tmp_condition_index = {condition_index};
            builder.setTitle("対象");
            // The list opens with the current condition selected; choosing an item only changes
            // the local copy until OK.
            builder.setSingleChoiceItems(items, condition_index, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    tmp_condition_index[0] = whichButton;
                }
            });
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Both the row counts and the total depend on condition_index, so both are
                    // recomputed.
                    condition_index = tmp_condition_index[0];
                    setTaxonomyRows();
                    update_count();
                }
            });
            builder.show();
        }
    }

    void setTaxonomyRows() {
        for (int i = 0; i < TAXONOMY_ROWS.length; i++) {
            setTaxonomies(TAXONOMY_ROWS[i], TAXONOMIES[i], TAXONOMY_NAMES[i]);
        }
    }

    /** 復習: the exam's questions in exam order. */
    protected void getAllQuestionList() {
        sec_list = ExamDataHelper.getInstance(this).getExamQuestionIdList(section_id, "");
    }

    /** 復習: the exam's review progress. */
    protected Progress getProgress() {
        return UserDataHelper.getInstance(this).getProgress(section_id);
    }

    /**
     * Fills one taxonomy row with the number of the exam's questions of that taxonomy that meet
     * the condition. A taxonomy with no question in the exam is disabled and unchecked.
     */
    protected void setTaxonomies(int id, final int taxonomy, String taxonomyName) {
        final CheckBox checkbox = (CheckBox) findViewById(id).findViewById(R.id.checkbox);
        checkbox.setText(taxonomyName);

        // One taxonomy at a time, e.g. only the easy questions of the exam, before the condition
        // is applied.
        int[] taxonomy_list = getTaxonomyQuestionList(Collections.singletonList(taxonomy));
        if (taxonomy_list.length == 0) {
            ((TextView) findViewById(id).findViewById(R.id.text)).setText(String.format("%4d 問", 0));
            setEnableTaxonomy(id, false);
            checkbox.setChecked(false);
            return;
        }
        // Past the empty case, the enabled state follows the count left after the condition, e.g.
        // 5 easy questions of which none is wrong gives "   0 問" and a disabled row under ×; the
        // check state is left as it is.
        int[] question_list_filter = filterCondition(taxonomy_list);
        ((TextView) findViewById(id).findViewById(R.id.text)).setText(String.format("%4d 問", question_list_filter.length));
        setEnableTaxonomy(id, question_list_filter.length > 0);

        // Set on each call of setTaxonomies, replacing the earlier listener, so any check change
        // recomputes the total.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                update_count();
            }
        });
    }

    protected void setEnableTaxonomy(int id, boolean enable) {
        findViewById(id).findViewById(R.id.checkbox).setEnabled(enable);
        findViewById(id).findViewById(R.id.text).setEnabled(enable);
    }

    /** The taxonomies whose row is checked. */
    protected List<Integer> getTaxonomies() {
        List<Integer> taxonomies = new ArrayList<Integer>();
        for (int i = 0; i < TAXONOMY_ROWS.length; i++) {
            if (((CheckBox) findViewById(TAXONOMY_ROWS[i]).findViewById(R.id.checkbox)).isChecked()) {
                taxonomies.add(TAXONOMIES[i]);
            }
        }
        return taxonomies;
    }

    /** Sets question_id_list from the checked taxonomies and the condition, and shows the count. */
    void update_count() {
        // The same two steps as the row counts, but over every checked taxonomy at once; with no
        // row checked the result is empty.
        question_id_list = filterCondition(getTaxonomyQuestionList(getTaxonomies()));

        // The total shown is the whole exam (sec_list), e.g. "問題数： 12 / 40 問".
        int total_count = sec_list.length;
        int selected_count = question_id_list.length;
        ((TextView) findViewById(R.id.count_text)).setText("問題数： " + selected_count + " / " + total_count + " 問");
        // Start is disabled while no question is selected, so QuestionActivity never gets an empty
        // list from here.
        findViewById(R.id.start_button).setEnabled(selected_count > 0);
        ((TextView) findViewById(R.id.condition_sub_text)).setText(items[condition_index]);
    }

    /** 復習: QuestionActivity records the answers under the exam id; ResultActivity returns to the review list. */
    void startActivity() {
        // 出題順をランダムに
        CheckBox cb = (CheckBox) findViewById(R.id.checkBoxOrderRandomize);
        if (cb.isChecked()) {
            // The field itself is replaced, so the list sent is the shuffled one, and pressing
            // start again shuffles that list once more.
            question_id_list = Util.randomize(question_id_list);
        }

        Intent intent = new Intent(getApplicationContext(), QuestionActivity.class);
        intent.putExtra("chapter_name", chapter_name);
        intent.putExtra("section_id", section_id);
        intent.putExtra("section_name", section_name);
        intent.putExtra("question_id_list", question_id_list);
        cb = (CheckBox) findViewById(R.id.checkBoxOptionRandomize);
        // Passed on for QuestionActivity to shuffle each question's options.
        intent.putExtra("option_randomize", cb.isChecked());
        startActivity(intent);
    }

    /** The ids of sec_list whose taxonomy is in the list, kept in exam order. */
    int[] getTaxonomyQuestionList(List<Integer> taxonomies) {
        // No query is built when there is nothing to match.
        if (sec_list.length == 0 || taxonomies.isEmpty()) {
            return new int[0];
        }
        // Parameters follow the placeholder order: every id of sec_list, then every taxonomy. E.g.
        // sec_list {7, 9} with one taxonomy gives "id IN (?,?) AND taxonomy IN (?)" and three
        // parameters.
        List<String> params = new ArrayList<String>();
        for (int id : sec_list) {
            params.add(String.valueOf(id));
        }
        for (int taxonomy : taxonomies) {
            params.add(String.valueOf(taxonomy));
        }
        String where = "id IN (" + TextUtils.join(",", Collections.nCopies(sec_list.length, "?")) + ")"
                + " AND taxonomy IN (" + TextUtils.join(",", Collections.nCopies(taxonomies.size(), "?")) + ")";
        int[] ids = MasterDataHelper.getInstance(this).getQuestionList(where, params.toArray(new String[0]));
        // Puts the matched ids back into the order of sec_list; a null result becomes an empty
        // array.
        int[] list = Util.sort_array(sec_list, ids);
        return list == null ? new int[0] : list;
    }

    /** Keeps the ids that meet condition_index in this exam's answer status, in their order. */
    int[] filterCondition(int[] ids) {
        // Every answer query is scoped to section_id, so answers given in another exam do not
        // count here.
        UserDataHelper helper = UserDataHelper.getInstance(this);
        int[] list;
        switch (condition_index) {
            case 1:
                // まだ
                return Util.array_sub(ids, helper.getAnswerQuestionIdList(section_id, ids, "status>0"));
            case 2:
                // ×
                list = Util.sort_array(ids, helper.getAnswerQuestionIdList(section_id, ids, "status=2"));
                break;
            case 3:
                // ○
                list = Util.sort_array(ids, helper.getAnswerQuestionIdList(section_id, ids, "status=1"));
                break;
            case 4:
                // 付箋
                list = Util.sort_array(ids, helper.getAnswerQuestionIdList(section_id, ids, "star=1"));
                break;
            default:
                // Condition 0 keeps every id as given, with no query.
                return ids;
        }
        return list == null ? new int[0] : list;
    }
}
