/*
 * Runs a mock-exam question screen on top of QuestionActivity. The user's choices are scored
 * locally, and for a validated user the result is posted to the server before it is recorded. An
 * answer is judged once the number of selected options equals the question's correct_count. It
 * then passes through a confirmation dialog into sendExamResult and postExamResults, and on HTTP
 * 200 into onExamResultPosted, which updates the local databases and moves on. m_answers is set
 * before any send because updateResult stores it, and users who are not validated skip the server
 * and go straight to showAnswer.
 */
package jp.dorvotro.ptot_core;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;

import jp.zentara.kokunavi.model.AnswerStatus;
import jp.zentara.kokunavi.model.Exam;
import jp.zentara.kokunavi.model.ExamDataHelper;
import jp.zentara.kokunavi.model.ExamQuestion;
import jp.zentara.kokunavi.model.Question;
import jp.zentara.kokunavi.model.UserDataHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExamQuestionActivity extends QuestionActivity {
    /**
     * Holds the selected option numbers in ArrayList.toString form, for example "[2, 4]". It is
     * set just before an answer is sent or shown, and updateResult stores it as it is.
     */
    public String m_answers;
    /**
     * Request for the current result post, replaced on each call to postExamResults.
     */
    HttpRequestAsyncTask m_httpAsyncTask;
    /**
     * Created in onCreate so the post request's preExecute can show it while the answer is judged.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.progressDialog = new ProgressDialog(this);

    }

    @Override
    public void onOptionButtonClick(View v) {
        if (isAnswerd) {
            // 解答後は非選択に戻さない
            return;
        }
        // Each option button keeps its selected state in its view tag; a button never tapped has
        // no tag and counts as unselected.
        Boolean is_checked = (Boolean)v.getTag();
        if (is_checked == null) {
            is_checked = false;
        }
        // 選択状態を反転
        is_checked = !is_checked;
        v.setTag(is_checked);
        Util.setBackground(v, getDrawableResource(is_checked ? R.drawable.bg_option_button_pressed : R.drawable.bg_option_button_default));

        if (is_checked == false) {

            // 選択解除ボタンなので、ボタングループをみて、チェックがあるかどうかをみて送信ボタンを表示する
            LinearLayout _option_button_group = (LinearLayout)findViewById(R.id.option_button_group);
            // Looks for any button still selected. The first one found stops the loop, and the
            // enter button is hidden only if index 4 is reached without finding one.
            for (int i = 0; i < _option_button_group.getChildCount(); i++) {
                Boolean _tmp_check = (Boolean) _option_button_group.getChildAt(i).getTag();
                if (_tmp_check != null && _tmp_check) {
                    break;
                }
                if (i == 4) {
                    findViewById(R.id.enter_button).setVisibility(View.GONE);
                }
            }
            return;
        }

        final ArrayList<Integer> selected_list = getSelectedNumbers();

        // Nothing is judged until exactly correct_count options are selected. For example, with
        // correct_count 2 the first tap returns here and the second tap goes on to scoring.
        if (selected_list.size() != question_data.correct_count) {
            return;
        }


        final Boolean final_is_correct;
        // 結果を表示
        Boolean is_correct = true;
        // The answer is correct only when every selected number passes checkAnswer; one wrong
        // choice among them makes the whole answer incorrect.
        if (selected_list.size() > 0) {
            for (int answer_no : selected_list) {
                if (!question_data.checkAnswer(answer_no)) {
                    is_correct = false;
                }
            }
        }

        endTimer();   // 時間計測の終了

        m_answers = selected_list.toString();

        // Copied into a final local so the dialog's listeners can capture it.
        final_is_correct = is_correct;

        // Only a validated user posts to the server; others see the answer at once and no request
        // is made.
        if (!Util.validated_user(this)) {
            showAnswer(final_is_correct);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.confirm_send_exam));
            // The dismiss listener runs however the dialog closes. It clears the tags and
            // backgrounds of whichever button group is visible, using the true/false group when
            // the option group is gone.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    LinearLayout layout = (LinearLayout) findViewById(R.id.option_button_group);
                    if (layout.getVisibility() == View.GONE) {
                        layout = (LinearLayout) findViewById(R.id.tf_button_group);
                    }
                    for (int i = 0; i < layout.getChildCount(); i++) {
                        layout.getChildAt(i).setTag(false);
                        Util.setBackground(layout.getChildAt(i), getDrawableResource(R.drawable.bg_option_button_default));
                    }
                }
            });
            builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Posting happens only after Yes is pressed; m_answers already holds this
                    // selection.
                    sendExamResult(selected_list, final_is_correct);
                }
            });
            builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 選択を戻す
                    LinearLayout _option_button_group = (LinearLayout)findViewById(R.id.option_button_group);
                    // Deselects every option so the user can choose again; the dismiss listener
                    // then clears the visible group as well.
                    for (int i = 0; i < _option_button_group.getChildCount(); i++) {
                        _option_button_group.getChildAt(i).setTag(false);
                        Util.setBackground(_option_button_group.getChildAt(i), getDrawableResource(R.drawable.bg_option_button_default));
                    }
                }
            });
            builder.show();
        }
    }

    @Override
    public void onShowAnswerButtonClick(View v) {

        if (isAnswerd) {
            return;
        }

        Boolean is_correct = true;

        endTimer();   // 時間計測の終了

        // A show-answer press is recorded as the single answer 1 and counted as correct, so
        // m_answers becomes "[1]". sendExamResult remaps that number through randomize_map when
        // one is set.
        ArrayList<Integer> selected_list = new ArrayList(Arrays.asList(1));
        m_answers = selected_list.toString();

        if (!Util.validated_user(this)) {
            showAnswer(is_correct);
        } else {
            sendExamResult(selected_list, is_correct);
        }

    }

    @Override
    protected void updateResult(int question_id, boolean is_correct) {

        // Writes the result to two stores: the user's answer status, and the exam question record,
        // which also keeps m_answers in its bracketed form.
        int status = is_correct ? AnswerStatus.CORRECT : AnswerStatus.INCORRECT;

        // set answer status
        UserDataHelper user_db = UserDataHelper.getInstance(getApplicationContext());
        user_db.setAnswerStatus(section_id, question_id, status);

        ExamDataHelper exam_db = ExamDataHelper.getInstance(getApplicationContext());
        exam_db.updateExamQuestionStatus(section_id, question_id,  is_correct ? ExamQuestion.CORRECT : ExamQuestion.INCORRECT, m_answers.toString());

    }

    @Override
    public void setQuestion(int position) {
        super.setQuestion(position);
        // A question missing from the master data is left to the dialog that super shows.
        if (question_data == null) {
            return;
        }
        // The show-answer button is kept only for question_type 3, the free-text type handled in
        // onExamResultPosted.
        if (question_data.question_type != Question.QUESTION_TYPE_CALC) {
            findViewById(R.id.show_answer).setVisibility(View.GONE);
        }
        // The saved status for this position decides the cover. A nonzero status means the
        // question was answered, and the answer buttons are hidden.
        AnswerStatus answer_status = UserDataHelper.getInstance(this).getAnswerStatus(section_id, position);
        if (answer_status == null || answer_status.status == 0) {    // 未登録か未解答
            coverFilterView(false);
        } else {
            coverFilterView(true);
        }

        // 時間計測スタート
        startTimer();
    }

    /**
     * Covering tints the main frame and hides both answer button groups. Uncovering removes only
     * the tint and leaves the groups' visibility as it was.
     */
    void coverFilterView(boolean isCover) {
        FrameLayout main_layout = (FrameLayout)findViewById(R.id.MainLayout);
        if (isCover) {
            // 外枠をうっすらとする
            main_layout.setForeground(new ColorDrawable(ContextCompat.getColor(this, R.color.answered_spread)));
            findViewById(R.id.option_button_group).setVisibility(View.GONE);
            findViewById(R.id.tf_button_group).setVisibility(View.GONE);
        } else {
            // 外枠を戻す
            main_layout.setForeground(null);
        }
    }

    private void sendExamResult(final ArrayList<Integer> selected_list, final boolean is_correct) {

        // When offline, the retry button calls this method again with the same selection, and the
        // cancel button leaves for the title screen.
        if (!HttpRequest.isOnline(this)) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("接続エラー")
                    .setMessage(getString(R.string.error_not_online))
                    .setPositiveButton("再実行", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendExamResult(selected_list, is_correct);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getApplicationContext(), TitleActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    })
                    .show();
            return;
        }

        ExamDataHelper ds = ExamDataHelper.getInstance(this);
        // The status is set on the loaded record in memory; postExamResults reads it back to build
        // the result string and the verdict.
        ExamQuestion exam_question = ds.getExamQuestion(section_id, question_data.id);
        exam_question.status = is_correct ? ExamQuestion.CORRECT : ExamQuestion.INCORRECT;

        ArrayList<Integer> answers_list = new ArrayList<>();
        // randomize_map turns a 1-based displayed option number into the number that is sent. For
        // example, with map {3, 1, 4, 2} and selection [1, 3], answers_list becomes [3, 4].
        // Without a map, the selection is sent unchanged.
        if (this.randomize_map == null) {
            answers_list = selected_list;
        } else {
            for (int answer_no : selected_list) {
                answers_list.add(this.randomize_map[answer_no - 1]);
            }
        }
        // Brackets are stripped, so [3, 4] becomes "3, 4".
        exam_question.answers = answers_list.toString().replace("[", "").replace("]", "");

        postExamResults(exam_question, timeSpent);

    }

    /**
     * Returns true in every case. An exception while building the request is only logged, and the
     * server's verdict arrives later in postExecute.
     */
    private boolean postExamResults(ExamQuestion exam_question, long time_spent) {
        final boolean _is_correct = exam_question.status == ExamQuestion.CORRECT;
        try {

            // Credentials come from the app's private preferences and default to empty strings
            // when unset.
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);

            JSONObject json = new JSONObject();
            json.put("user_id", prefs.getString("user_id", ""));
            json.put("password", prefs.getString("password", ""));
            json.put("time_spent", time_spent);
            json.put("exam_id", "" + exam_question.exam_id);
            json.put("question_id", "" + exam_question.question_id);
            json.put("result", exam_question.status == ExamQuestion.CORRECT ? "correct" : "incorrect");
            // Splitting "3, 4" on commas gives "3" and " 4". Each piece goes into the JSON array
            // as a string, keeping its spacing.
            String[] answers = exam_question.answers.split(",");
            JSONArray answers_json = new JSONArray();
            for (int i = 0; i < answers.length; i++) {
                answers_json.put(i, answers[i]);
            }
            json.put("answers", answers_json);

            this.m_httpAsyncTask = new HttpRequestAsyncTask(this, "postExamResults.php", json, new HttpRequestAsyncTask.AsyncTaskCallback() {
                @Override
                public void postHttp(String result) throws Exception {
                }
                @Override
                public void preExecute() {
                    progressDialog.setMessage("判定中...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
                @Override
                public void postExecute(int status, String result) {

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // A 401 resets activation and replaces the screen with ErrorActivity using
                    // error code 2. Any other non-200 status shows an error dialog. In neither
                    // case is the answer recorded locally.
                    if (status != HttpURLConnection.HTTP_OK ) {
                        switch (status) {
                            case HttpURLConnection.HTTP_UNAUTHORIZED:
                                Util.reset_activate(getApplicationContext());
                                Intent intent = new Intent(getApplicationContext(), ErrorActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("error_code", 2);
                                startActivity(intent);
                                finish();
                                break;
                            default:
                                showErrorDialog("判定失敗",getString(R.string.error_network));
                        }
                        return;
                    }

                    // _is_correct was taken from the status before the request, so the local
                    // verdict is used; the response body is not read here.
                    onExamResultPosted(_is_correct);

                }
                @Override
                public void cancel() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });

            m_httpAsyncTask.execute();

        } catch (Exception ex) {
            Log.e("###", ex.toString());
        }
        return true;
    }

    private void onExamResultPosted(boolean is_correct) {
        // A calc-type question only shows its answer. Every other type is recorded and the screen
        // moves on without showing one.
        if (question_data.question_type == Question.QUESTION_TYPE_CALC) {
            // 記述式、答えを表示する
            showAnswer(is_correct);
        } else {
            int question_id = question_id_list[current_position];

            // 成否を表示する
            // statusの更新
            updateResult(question_id, is_correct);
            // Both arrays are indexed by position and hold question ids; correct_list is filled
            // only for correct answers.
            answerd_list[current_position] = question_id;
            if (is_correct) {
                correct_list[current_position] = question_id;
            }
            isAnswerd = true;

            // After the last question the result screen opens; otherwise a press of the next
            // button is simulated to load the following question.
            if (current_position >= question_id_list.length - 1) {
                finishTerm(false);
            } else {
                findViewById(R.id.next_button).performClick();
            }
        }
    }

    @Override
    void finishTerm(Boolean confirmed) {
        // When confirmed is true the user is asked first, and Yes re-enters with false. When it is
        // false the result screen opens directly, and this activity stays on the back stack.
        if (confirmed) {
            //確認ダイアログに表示させる内容
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("確認")
                    .setMessage("学習を終了します。よろしいですか？")
                    .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishTerm(false);
                        }
                    })
                    .setNegativeButton("いいえ", null)
                    .show();
        } else {
            //解答結果の表示
            ExamDataHelper exam_db = ExamDataHelper.getInstance(this);

            // The result screen receives the totals read from the stored Exam record for this
            // section, not from the in-memory lists.
            Exam exam = exam_db.getExam(section_id);

            Intent intent = new Intent(getApplicationContext(), ExamResultActivity.class);
            intent.putExtra("section_id", section_id);
            intent.putExtra("number_of_questions", exam.total_question_count);
            intent.putExtra("number_of_answers", exam.answered_count);
            intent.putExtra("number_of_corrects", exam.correct_answered_count);
            startActivity(intent);
        }
    }

    /**
     * Shows the dialog and then immediately leaves for the title screen, clearing the activities
     * above it.
     */
    void showErrorDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
        Intent intent = new Intent(getApplicationContext(), TitleActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

}
