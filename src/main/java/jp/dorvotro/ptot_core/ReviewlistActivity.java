/*
 * Lists the review sections loaded in the background by UpdateProgressAsyncTask and lets the user
 * open one in ConditionActivity. Loading starts on creation and again each time the
 * "is_show_achievement" preference is toggled. A dialog the user cannot cancel covers each load
 * and closes on completion, cancellation or destroy. An empty count shows a short toast and
 * returns to TitleActivity after 700 ms. Otherwise the title shows the count, and ExamListAdapter
 * renders each row's string map, including a progress bar split into correct and remaining
 * questions.
 */
package jp.dorvotro.ptot_core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ReviewlistActivity extends Activity {


    /**
     * Created once in onCreate and reused by every load, so setList must not run before onCreate
     * sets it.
     */
    ProgressDialog progressDialog;
    /**
     * Holds only the most recent load; earlier tasks started by setList are no longer referenced.
     */
    UpdateProgressAsyncTask m_AsyncTask;

    /**
     * The handler and toast are kept in fields so the delayed runnable can cancel the toast it
     * showed.
     */
    private Handler handler;
    private Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reviewlist);
        setIsAchievementShowButton();
        progressDialog = new ProgressDialog(this);
        setList();

    }

    /**
     * Each call starts a new task and overwrites m_AsyncTask, so onDestroy cancels only the latest
     * one.
     */
    private void setList() {
        m_AsyncTask = new UpdateProgressAsyncTask(this, new UpdateProgressAsyncTask.AsyncTaskCallback() {

            @Override
            public void preExecute() {
                progressDialog.setMessage("処理中・・・");
                progressDialog.setCancelable(false);
                progressDialog.show();
                Log.d("####", "preExecute");
            }

            @Override
            public void postExecute(String allCount, List<Map<String, String>> sectionDataList) {
                Log.d("####", "after postExecute");

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                updateProgress(allCount, sectionDataList);
            }

            @Override
            public void cancel() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
        m_AsyncTask.execute();
    }

    @Override
    protected void onDestroy() {
        // A closed list drops the rows still loading and closes their dialog.
        m_AsyncTask.cancel(false);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private void updateProgress(String allCount, List<Map<String, String>> sectionDataList) {

        // In this case no list is built. The toast stays for 700 ms, then is cancelled before this
        // activity is replaced by TitleActivity with CLEAR_TOP.
        if (allCount.isEmpty()) {
            toast = Toast.makeText(ReviewlistActivity.this, "復習可能なテストはありません。", Toast.LENGTH_SHORT);
            toast.show();
            handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    toast.cancel();
                    Intent intent = new Intent(getApplicationContext(), TitleActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }, 700);

            return;
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        // For example, allCount "12" produces the title "復習(12件)".
        titleText.setText(String.format("復習(%s件)",allCount));

        ExamListAdapter adapter = new ExamListAdapter(this, sectionDataList);

        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row is read back from the adapter, so the data matches the rows shown.
                ExamListAdapter adapter = (ExamListAdapter) parent.getAdapter();
                Map<String, String> registExamData = adapter.getItem(position);


                Intent intent = new Intent(getApplicationContext(), ConditionActivity.class);
                intent.putExtra("chapter_name", "chapter_name");
                // "ID" must hold a decimal integer, or parseInt throws. chapter_name receives the
                // literal text "chapter_name".
                intent.putExtra("section_id", Integer.parseInt(registExamData.get("ID")));
                intent.putExtra("section_name", registExamData.get("NAME"));
                startActivity(intent);
            }
        });
    }

    public void onButtonClick(View v) {
        finish();
    }
    /**
     * The preference defaults to true, so the first tap stores false. The button label and the
     * list are then rebuilt to match.
     */
    public void onIsAchievementShowClick(View v) {
        SharedPreferences setting = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(),
                MODE_PRIVATE);
        setting.edit().putBoolean("is_show_achievement", (!setting.getBoolean("is_show_achievement", true))).apply();
        setIsAchievementShowButton();
        setList();
    }
    /**
     * A true value shows the label ending in "非表示", and false shows the one ending in "表示".
     */
    private void setIsAchievementShowButton() {
        SharedPreferences setting = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(),
                MODE_PRIVATE);
        ((Button)findViewById(R.id.is_achievement_button)).setText(setting.getBoolean("is_show_achievement", true) ? "全問正解\n非表示":"全問正解\n表示");
    }

    /**
     * Returns true without adding any items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    /**
     * Passes 0 as the layout resource because getView inflates list_item_exam itself.
     */
    class ExamListAdapter extends ArrayAdapter<Map<String, String>> {
        Context context;

        public ExamListAdapter(Context context, List<Map<String, String>> imagedlist){
            super(context, 0, imagedlist);
            this.context = context;
        }

        /**
         * Inflates a fresh row on every call instead of reusing convertView. The cast requires the
         * context to be an Activity.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            View view = inflater.inflate(R.layout.list_item_exam, null);

            Map<String, String> registExamData = getItem(position);
            ((TextView) view.findViewById(R.id.delivery_date)).setText(registExamData.get("DATE"));
            ((TextView) view.findViewById(R.id.exam_name)).setText(registExamData.get("NAME"));

            ((TextView) view.findViewById(R.id.sub_text)).setText( Util.colorCorrectText(context, registExamData.get("SUB_TEXT")));

            // "COMPLETED" and "POSTIT" must be present; only the value "1" shows the matching
            // icons.
            if (registExamData.get("COMPLETED").equals("1")) {
                view.findViewById(R.id.icon_image).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.icon_image).setVisibility(View.GONE);
            }
            ((TextView) view.findViewById(R.id.star_count)).setText(registExamData.get("STAR"));
            // The sticky-note icon and the star count are shown or hidden together.
            view.findViewById(R.id.icon_postit).setVisibility(registExamData.get("POSTIT").equals("1") ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.star_count).setVisibility(registExamData.get("POSTIT").equals("1") ? View.VISIBLE : View.GONE);

            // For example, QUESTION_COUNT "10" and CORRECT_COUNT "7" give counts [7, 3] with total
            // 10. Non-numeric or missing values make valueOf throw.
            Integer question_count = Integer.valueOf(registExamData.get("QUESTION_COUNT"));
            Integer correct_count = Integer.valueOf(registExamData.get("CORRECT_COUNT"));
            ProgressBarView progressBar = (ProgressBarView) view.findViewById(R.id.progess);
            progressBar.colors = Util.getProgressColors(context);
            ArrayList<Integer> counts = new ArrayList<>(Arrays.asList(correct_count, question_count - correct_count));
            progressBar.counts = counts;
            progressBar.total = question_count;

            return view;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
