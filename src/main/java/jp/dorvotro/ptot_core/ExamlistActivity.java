/*
 * Lists the mock exams that still have unanswered questions and opens the chosen one in
 * ExamQuestionActivity. onCreate stops at an offline dialog. Otherwise a validated user first
 * fetches exams from the server, and the reply is parsed into the local database; other users go
 * straight to setList. setList builds its rows only from the local database, so the fetch affects
 * the list only through what the parser stored. ExamListAdapter turns each row's string map into a
 * list item with a date, counts, a star badge and a progress bar.
 */
package jp.dorvotro.ptot_core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.zentara.kokunavi.model.Exam;
import jp.zentara.kokunavi.model.ExamDataHelper;
import jp.zentara.kokunavi.model.UserDataHelper;

import org.json.JSONObject;

public class ExamlistActivity extends Activity {

    /**
     * Holds the exam fetch request started by getExamination.
     */
    HttpRequestAsyncTask m_httpAsyncTask;
    /**
     * The toast and handler are kept in fields so the delayed runnable in setList can cancel the
     * toast before leaving.
     */
    private Toast toast;
    private Handler handler;

    /**
     * Created in onCreate, before any request, so the fetch's preExecute can show it.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_examlist);

        this.progressDialog = new ProgressDialog(this);

        // Being offline stops setup here: neither the fetch nor the list runs, and the dialog's
        // only button leaves for the title screen.
        if (!HttpRequest.isOnline(this)) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("接続エラー")
                    .setMessage(getString(R.string.error_not_online))
                    .setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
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

        if (Util.validated_user(this)) {
            // 認証後の場合のみ、取得タスクを起動
            getExamination();
        } else {
            setList();
        }

    }

    /**
     * Any view wired to this handler returns to the title screen, clearing the activities above
     * it.
     */
    public void onButtonClick(View v) {
        Intent intent = new Intent(getApplicationContext(), TitleActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

        /**
         * Returns true without inflating any menu.
         */
        @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    /**
     * 模試の取得
     */
    void getExamination() {

        try {
            ExamDataHelper ds = ExamDataHelper.getInstance(this);
            // The latest stored exam's id is sent as immediate_delivery_id, or an empty string
            // when no exam is stored.
            Exam exam = ds.getLatestExam();

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);

            JSONObject json = new JSONObject();
            json.put("user_id", prefs.getString("user_id", ""));
            json.put("password", prefs.getString("password", ""));
            json.put("immediate_delivery_id", exam != null ? exam.exam_id : "");

            this.m_httpAsyncTask = new HttpRequestAsyncTask(this, "getExaminations.php", json, new HttpRequestAsyncTask.AsyncTaskCallback() {
                @Override
                public void postHttp(String result) throws Exception {
                    try{
                        // Parses the response into local data. An exception is logged and rethrown
                        // so that it reaches the request task.
                        JsonParserUtil.parseGetExaminationJson(getApplicationContext(), result);
                    } catch (Exception ex) {
                        Log.e("###", ex.toString());
                        throw ex;
                    }
                }
                @Override
                public void preExecute() {
                    progressDialog.setMessage("データ取得中...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
                @Override
                public void postExecute(int status, String result) {

                    // A 204 is treated like a 200, so an empty reply still leads straight to
                    // setList.
                    if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_NO_CONTENT) {
                        try {
                            switch (status) {
                                // A 401 resets activation and opens ErrorActivity with error code
                                // 2, finishing this screen.
                                case HttpURLConnection.HTTP_UNAUTHORIZED:
                                    Util.reset_activate(getApplicationContext());
                                    Intent intent = new Intent(getApplicationContext(), ErrorActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("error_code", 2);
                                    startActivity(intent);
                                    finish();
                                    break;
                                default:
                                    showErrorDialog("取得失敗", getString(R.string.error_network));
                            }
                        } catch (Exception ex) {
                            // If reporting the error itself fails, the generic error dialog is
                            // shown instead.
                            Log.e("###", ex.toString());
                            showErrorDialog("取得失敗", getString(R.string.error_network));
                        }

                    }
                    // Built from the local database whether the fetch succeeded or failed, unless
                    // the error screen has taken over.
                    if (!isFinishing()) {
                        setList();
                    }
                    // The progress dialog is dismissed only after the list is built, whatever the
                    // outcome.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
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
    }

    void setList() {
        ExamDataHelper exam_db = ExamDataHelper.getInstance(this);
        // Only exams whose answered_count is below total_question_count are listed. A null result
        // means there are none: a toast is shown, and after 700 ms the screen returns to the
        // title.
        List<Exam> exam_data = exam_db.getExamList("answered_count < total_question_count");
        if (exam_data == null) {
            toast = Toast.makeText(this, "未解答のテストはありません。", Toast.LENGTH_SHORT);
            toast.show();
            handler = new Handler();
            handler.postDelayed(new Runnable() {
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

        List<Map<String, String>> itemList = new ArrayList<Map<String, String>>();

        for (int i = 0; i < exam_data.size(); i++) {
            Exam exam = exam_data.get(i);
            // The star count for each exam comes from user data and drives both the STAR text and
            // the POSTIT flag.
            int star = UserDataHelper.getInstance(this).getAnswerStarCount(exam.exam_id);
                    // DBに登録されているデータからリスト内部用のデータを生成する

                    Map<String, String> item = new HashMap<String, String>();
                    item.put("ID",   String.valueOf(exam.exam_id));      // リスト識別用のID
                    item.put("NAME", exam.exam_name);
                    item.put("DATE", new SimpleDateFormat("yyyy/MM/dd HH:mm").format(exam.delivery_datetime));
                    // For example, 20 questions with 12 answered and 7 correct gives "全20問 / 解答12問
                    // / 正解7問".
                    item.put("SUB_TEXT", String.format("全%s問 / 解答%s問 / 正解%s問", exam.total_question_count, exam.answered_count, exam.correct_answered_count));
                    item.put("STAR", String.valueOf(star));
                    // POSTIT is "1" for any star count above zero, and only then does the adapter
                    // show the post-it icon and the star count.
                    item.put("POSTIT", star > 0 ? "1" : "0" );
                    item.put("QUESTION_COUNT", "" + exam.total_question_count);
                    item.put("ANSWERD_COUNT", "" + exam.answered_count);
                    item.put("CORRECT_COUNT", "" + exam.correct_answered_count);

                    itemList.add(item);
        }

        // テキストビューにタイトルをセット
        ((TextView)findViewById(R.id.title_text)).setText(String.format("テスト(%d件)", exam_data.size()));

        // ListViewを生成
        final ExamListAdapter adapter = new ExamListAdapter(this, itemList);
        ListView listView = (ListView)findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(
                    AdapterView<?> parent,  // 親となるAdapterView
                    View view,              // クリックされたView
                    int position,           // index
                    long id
            ) {
                // クリックされた時の処理
                Map<String, String> item = ((ExamListAdapter) parent.getAdapter()).getItem(position);

                // The section_id passed on is the exam id, and question_id_list holds only that
                // exam's questions with status 0. The chapter_name extra is a fixed string.
                Intent intent = new Intent(getApplicationContext(), ExamQuestionActivity.class);
                intent.putExtra("chapter_name", "chapter_name");
                intent.putExtra("section_id", Integer.parseInt(item.get("ID")));
                intent.putExtra("section_name", item.get("NAME"));
                intent.putExtra("question_id_list", ExamDataHelper.getInstance(getApplicationContext()).getExamQuestionIdList(Integer.parseInt(item.get("ID")), "status==0"));
                startActivity(intent);

            }
        });

    }

    /**
     * Shows the message only and stays on this screen, so the list built afterwards remains
     * usable.
     */
    void showErrorDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * ListViewに表示する項目の数分繰り返される
     */
    class ExamListAdapter extends ArrayAdapter<Map<String, String>> {
        /**
         * The activity context, cast back in getView to obtain its layout inflater.
         */
        Context context;

        public ExamListAdapter(Context context, List<Map<String, String>> objects) {
            // Resource id 0 is passed because getView inflates its own row layout.
            super(context, 0, objects);
            this.context = context;
        }

        /**
         * Inflates a new row on every call without reusing convertView, and fills it from that
         * row's map.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Activity activity = (Activity)context;
            LayoutInflater inflater = activity.getLayoutInflater();

            // list_item_exam.xmlをViewに変換
            View view = inflater.inflate(R.layout.list_item_exam, null);

            // row番目のデータ
            Map<String, String> item = getItem(position);

            // ヘッダーのテキストを設定
            TextView listTitle = (TextView)view.findViewById(R.id.delivery_date);
            listTitle.setText(item.get("DATE"));

            TextView listBody = (TextView)view.findViewById(R.id.exam_name);
            listBody.setText(item.get("NAME"));

            TextView listSub = (TextView)view.findViewById(R.id.sub_text);
            listSub.setText(Util.colorCorrectText(context, item.get("SUB_TEXT")));

            ImageView icon_image = (ImageView)view.findViewById(R.id.icon_image);
            // The generic icon is always hidden in this list.
            icon_image.setVisibility(View.GONE);

            TextView starTextView = (TextView)view.findViewById(R.id.star_count);
            starTextView.setText(item.get("STAR"));
            ImageView postit_image = (ImageView)view.findViewById(R.id.icon_postit);
            postit_image.setVisibility(item.get("POSTIT").equals("1") ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.star_count).setVisibility(item.get("POSTIT").equals("1") ? View.VISIBLE : View.GONE);

            // プログレスバー
            Integer question_count = Integer.valueOf(item.get("QUESTION_COUNT"));
            Integer correct_count = Integer.valueOf(item.get("CORRECT_COUNT"));
            ProgressBarView progress_bar = (ProgressBarView)view.findViewById(R.id.progess);
            progress_bar.colors = Util.getProgressColors(context);
            progress_bar.counts = new ArrayList<Integer>(Arrays.asList(correct_count, question_count - correct_count));
            progress_bar.total = question_count;

            return view;
        }

        /**
         * Declares the item ids stable to the ListView.
         */
        @Override
        public boolean hasStableIds ( ){
            return true;
        }
    }

}
