/*
 * Shows the score of a finished review section and reports the stored review history to the
 * server. onCreate reads four counts from the launching Intent, fills the result labels and marks
 * the section's review progress locally. onStart then posts the history from UserDataHelper in a
 * background request behind a dialog the user cannot cancel. Leaving through the button or back
 * deletes files via Util and returns to ReviewlistActivity, closing the activities above it.
 */
package jp.dorvotro.ptot_core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.net.HttpURLConnection;

import jp.zentara.kokunavi.model.ReviewHistory;
import jp.zentara.kokunavi.model.UserDataHelper;

import org.json.JSONObject;

public class ResultActivity extends Activity {

    HttpRequestAsyncTask m_httpAsyncTask;
    ProgressDialog progressDialog;

    /**
     * Filled from Intent extras; any missing extra stays 0.
     */
    int section_id;
    int number_of_questions;
    int number_of_answers;
    int number_of_corrects;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setView();
        updateProgress();
    }

    protected void setView() {
        setContentView(R.layout.activity_result);

        if (getIntent() != null) {
            section_id = getIntent().getIntExtra("section_id", 0);
            number_of_questions = getIntent().getIntExtra("number_of_questions", 0);
            number_of_answers = getIntent().getIntExtra("number_of_answers", 0);
            number_of_corrects = getIntent().getIntExtra("number_of_corrects", 0);
        }

        TextView _number_of_questions = (TextView)findViewById(R.id.number_of_questions);
        _number_of_questions.setText(String.valueOf(number_of_questions) + " 問");
        TextView _number_of_answers = (TextView)findViewById(R.id.number_of_answers);
        _number_of_answers.setText(String.valueOf(number_of_answers) + " 問");
        TextView _number_of_corrects = (TextView)findViewById(R.id.number_of_corrects);
        _number_of_corrects.setText(String.valueOf(number_of_corrects) + " 問");

        // Integer division truncates, and the base is answers rather than questions. For example,
        // 7 correct of 9 answered gives 700 / 9 = 77, shown as "77 %". With zero answers the label
        // stays "-", which avoids dividing by zero.
        String percentage_of_correct_answers = "-";
        if (number_of_answers > 0) {
            percentage_of_correct_answers = String.valueOf(number_of_corrects * 100 / number_of_answers) + " %";
        }
        TextView _percentage_of_correct_answers = (TextView)findViewById(R.id.percentage_of_correct_answers);
        _percentage_of_correct_answers.setText(percentage_of_correct_answers);

        // The listener only animates press and release. It returns false so the touch is not
        // consumed and normal click handling still runs.
        findViewById(R.id.BackToTop).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Util.buttonDownAnimation(ResultActivity.this.findViewById(R.id.BackToTop));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    Util.buttonUpAnimation(ResultActivity.this.findViewById(R.id.BackToTop));
                }
                return false;
            }
        });
    }

    /**
     * Runs once per creation, whereas postReviewResults runs from onStart on every return to the
     * foreground.
     */
    protected void updateProgress() {
        UserDataHelper.getInstance(this).updateReviewProgress(section_id);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A fresh dialog is created on each start, before the request's preExecute shows it.
        progressDialog = new ProgressDialog(this);
        postReviewResults();
    }

    /**
     * Nothing is sent when there is no review history or no network. Any exception is logged and
     * the screen stays as it is.
     */
    void postReviewResults() {

        try {
            ReviewHistory rh = UserDataHelper.getInstance(this).getReviewHistory();
            if (rh == null) return;
            if(!HttpRequest.isOnline(this)) { return; }

            SharedPreferences setting = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(),
                    MODE_PRIVATE);

            JSONObject jsonData_post_exam = new JSONObject();
            // The nested lookup uses the same key, so a missing user id becomes an empty string.
            jsonData_post_exam.put("user_id", setting.getString("user_id", setting.getString("user_id", "")));
            jsonData_post_exam.put("password", setting.getString("password", ""));
            jsonData_post_exam.put("total_time_spent", rh.total_time_spent);
            jsonData_post_exam.put("number_of_questions", rh.number_of_questions);
            jsonData_post_exam.put("number_of_correct_answers", rh.number_of_correct_answers);

            m_httpAsyncTask = new HttpRequestAsyncTask(this, "postReviewResults.php", jsonData_post_exam,
                    new HttpRequestAsyncTask.AsyncTaskCallback() {

                        @Override
                        public void preExecute() {
                            progressDialog.setMessage("結果送信中...");
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        }
                        @Override
                        public void postExecute(int httpStatus, String result) {
                            // The dialog is dismissed before the status check, so it closes even
                            // when the request fails.
                            if(progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // Only an HTTP 200 response body is parsed; any other status is
                            // ignored.
                            if (httpStatus != HttpURLConnection.HTTP_OK)
                                return;
                            JsonParserUtil.parsePostReviewResults(getApplicationContext(), result);
                        }

                        @Override
                        public void postHttp(String s) throws Exception {
                        }

                        @Override
                        public void cancel() {
                            if(progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    }
            );
            m_httpAsyncTask.execute();
        } catch (Exception e) {
            Log.e("###", e.toString());
            return;
        }

    }

    /**
     * Routes the on-screen button through onBackPressed so both exits share the same cleanup.
     */
    public void onButtonClick(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The files are deleted before navigating, so this happens on every exit from this screen.
        Util.deleteFiles(this);

        Intent intent = new Intent(getApplicationContext(), ReviewlistActivity.class);
        // If ReviewlistActivity is already in the task, every activity above it is closed.
        // finish() then removes this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
