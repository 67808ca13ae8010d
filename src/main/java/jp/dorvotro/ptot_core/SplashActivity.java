/*
 * Splash screen that checks the local master database in the background and, after a fixed 5
 * second delay, picks the next screen. An unvalidated user goes to ActivateActivity. Otherwise
 * authentication posts the stored user_id and password, and on HTTP 200 it registers the Parse
 * installation if that has not yet succeeded, sends the FCM token and uploads the stored review
 * history, whose reply leads to TitleActivity. A 401 opens ErrorActivity with code 2, other
 * statuses give code 3, and being offline before authenticating skips every request and goes
 * straight to TitleActivity. The database task and the delay run independently.
 */
package jp.dorvotro.ptot_core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.SaveCallback;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import jp.zentara.kokunavi.model.MasterDataHelper;
import jp.zentara.kokunavi.model.ReviewHistory;
import jp.zentara.kokunavi.model.UserDataHelper;

import org.json.JSONObject;

public class SplashActivity extends Activity {
    boolean is_db_ready;
    boolean is_response_ok;
    AlertDialog alertDialog;
    /**
     * Created once per activity instance. Its presence makes later onStart calls return early, so
     * coming back from the background does not queue a second check.
     */
    Handler handler;
    /**
     * Assigned by authentication and again by postReviewResults. The second assignment happens
     * inside the first request's callback.
     */
    HttpRequestAsyncTask m_httpAsyncTask;
    private InitDBAsyncTask dbTask;
    /**
     * Read from the launching intent, defaulting to false, and forwarded to TitleActivity by
     * startNextActivity.
     */
    boolean is_push;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        is_push = getIntent().getBooleanExtra("push", false);

        //InitDBAsyncTaskクラスのインスタンス生成
        dbTask = new InitDBAsyncTask(this);
        //非同期処理を起動（このメソッドを呼ぶと非同期処理が開始しする）
        dbTask.execute();
    }
    @Override
    protected void onStart() {
        super.onStart();
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }
        if (handler != null) {
            return;
        }
        handler = new Handler();
        is_db_ready = false;
        // After 5000 ms this runs on the main thread, whether or not InitDBAsyncTask has finished.
        handler.postDelayed(new Runnable(){
            public void run() {
                // If Util.validated_user returns false, the user goes to activation and
                // authentication is never attempted.
                if ( Util.validated_user(getApplicationContext()) == false ) {
                    Intent i = new Intent(getApplicationContext(), ActivateActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                    return;
                }

                authentication();
            }
        },5000);
    }
    @Override
    protected void onDestroy() {
        // A splash left within the 5 seconds starts nothing later and is not kept referenced.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
    void authentication () {
        is_response_ok = false;

        try {
            // Offline skips authentication, the token and the review upload, and goes straight to
            // TitleActivity.
            if ( HttpRequest.isOnline(this) == false ){
                startNextActivity();
                return;
            }
        SharedPreferences data = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
        JSONObject inputData = new JSONObject();
        // Missing credentials are sent as empty strings rather than left out.
        inputData.put("user_id", data.getString("user_id", ""));
        inputData.put("password", data.getString("password", ""));

            // Only this callback chooses the next screen; nothing after execute() waits for the
            // response.
            m_httpAsyncTask = new HttpRequestAsyncTask(this, "authenticate.php", inputData, new HttpRequestAsyncTask.AsyncTaskCallback() {
                @Override
                public void preExecute() {
                }

                @Override
                public void postExecute(int responseStatusCode, String responseStr) {
                try {

                    if (responseStatusCode == HttpURLConnection.HTTP_OK) {
                        SharedPreferences data = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
                        // isupdateB4A becomes true only after a successful Parse save.
                        // Registration therefore repeats on each launch until one save succeeds.
                        boolean isupdateB4A = data.getBoolean("isupdateB4A", false);

                        if (isupdateB4A == false){
                        registerInstallation_Parse();
                        }

                        // The token upload is started without waiting for it. The next screen is
                        // chosen later by postReviewResults.
                        saveDeviceTokenToServer();
                        postReviewResults();
                        is_response_ok = true;
                    }
                    else  {
                        // On 401, Util.reset_activate runs before ErrorActivity opens with code 2.
                        // Any other non-200 status gives code 3.
                        if (responseStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            // The user_id is NOT registered.
                            Util.reset_activate(getApplicationContext());
                            startUnauthorizedErrorActivity();
                        }
                        else {
                            startNetworkErrorActivity();
                        }

                    }
                } catch (Exception ex) {
                    Log.e("###", ex.toString());
                }
                } // postExecute
                @Override
                public void cancel() {
                }
                @Override
                public void postHttp(String responseStr) throws Exception {

                }
            });

            m_httpAsyncTask.execute();

        } catch (Exception ex) {
            Log.e("###", ex.toString());
        }
    }

    // PUSH
    private void saveDeviceTokenToServer() {
        Log.d("###", "Splash saveDeviveTokenToServer");

        if ( Util.validated_user(this) == false ) {
            return;
        }

        if( HttpRequest.isOnline(this) == false ){
            return;
        }

        // getToken completes asynchronously. The upload request is built with the application
        // context, which outlives this activity.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("###", "[Splash] Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        // save token to my server
                        SharedPreferences data = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
                        try {
                            JSONObject inputData = new JSONObject();
                            String user_id = data.getString("user_id", "");
                            // The same stored user_id is sent under both system_id and user_id.
                            inputData.put("system_id", user_id);
                            inputData.put("user_id", user_id);
                            inputData.put("password", data.getString("password", ""));
                            inputData.put("device_token", token);
                            HttpRequestAsyncTask http = new HttpRequestAsyncTask(getApplicationContext(), "setDeviceToken.php", inputData, new HttpRequestAsyncTask.AsyncTaskCallback() {
                                @Override
                                public void preExecute() {
                                }

                                @Override
                                public void postExecute(int responseStatusCode, String responseStr) {
                                    // A failed token save only skips the success log line; it is
                                    // neither retried nor shown.
                                    if (responseStatusCode != HttpURLConnection.HTTP_OK) {
                                        return;
                                    }
                                    Log.d("###", "Splash token save DONE!");
                                }

                                @Override
                                public void cancel() {
                                }
                                @Override
                                public void postHttp(String responseStr) throws Exception {
                                }
                            });

                            http.execute();
                        }
                        catch (Exception ex) {
                            Log.e("###", ex.toString());
                        }


                    }
                });
    }

    void postReviewResults() {
        try {
            UserDataHelper helper = UserDataHelper.getInstance(this);

            // Without stored review history there is nothing to upload, so the splash moves on at
            // once.
            ReviewHistory d = helper.getReviewHistory();
            if (d == null) {
                startNextActivity();
                return;
            }

            // Unlike authentication, being offline here opens ErrorActivity with code 1 instead of
            // continuing.
            if( HttpRequest.isOnline(this) == false ){
                startNotOnlineErrorActivity();
                return;
            }

            SharedPreferences data = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
            JSONObject inputData = new JSONObject();
            // The fallback value is itself a read of user_id, so a missing key still yields an
            // empty string.
            String user_id = data.getString("user_id", data.getString("user_id", ""));
            inputData.put("user_id", user_id);
            inputData.put("password", data.getString("password", ""));
            inputData.put("total_time_spent", d.total_time_spent);
            inputData.put("number_of_questions", d.number_of_questions);
            inputData.put("number_of_correct_answers", d.number_of_correct_answers);

            m_httpAsyncTask = new HttpRequestAsyncTask(this, "postReviewResults.php", inputData, new HttpRequestAsyncTask.AsyncTaskCallback() {
                @Override
                public void preExecute() {
                }

                @Override
                public void postExecute(int responseStatusCode, String responseStr) {
                    // Error handling matches authentication, 401 giving code 2 and other statuses
                    // code 3, except that Util.reset_activate is not called here.
                    if (responseStatusCode != HttpURLConnection.HTTP_OK) {
                        if (responseStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            startUnauthorizedErrorActivity();
                        }
                        else {
                            startNetworkErrorActivity();
                        }
                        return;
                    }

                    // The reply text is handed to JsonParserUtil with the application context
                    // before the splash moves on.
                    JsonParserUtil.parsePostReviewResults (getApplicationContext(), responseStr);

                    startNextActivity();
                    //TOPに移行
                }

                @Override
                public void cancel() {
                }
                @Override
                public void postHttp(String responseStr) throws Exception {

                }
            });

            m_httpAsyncTask.execute();

        } catch (Exception ex) {
            Log.e("###", ex.toString());
        }
    }
    void startNextActivity(){
        // Cancels every notification this app has posted before it leaves the splash.
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
        notificationManagerCompat.cancelAll();

        Intent i;
        // A push launch passes push=true on to TitleActivity and removes the extra from this
        // activity's intent. Both branches target the same activity.
        if( is_push) {
            i = new Intent(getApplicationContext(), TitleActivity.class);
            i.putExtra("push", true);
            getIntent().removeExtra("push");
        }
        else {
            i = new Intent(getApplicationContext(), TitleActivity.class);
        }
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }
    public void registerInstallation_Parse () {
        Log.d("###", "registerInstallation_Parse");

        if (Util.validated_user(this) == false) {
            return;
        }

        // Parse is initialized on each call, with the app id, client key and server URL read from
        // string resources.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.back4app_app_id))
                .clientKey(getString(R.string.back4app_client_key))
                .server(getString(R.string.back4app_server_url))

                .build()
        );

        ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
        SharedPreferences data = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
        String user_id = data.getString("user_id", "");
        // Tags the current installation with the stored user_id under USER_ID before saving it in
        // the background.
        parseInstallation.put("USER_ID", user_id);

        parseInstallation.saveInBackground(new SaveCallback() {
            public void done(ParseException e) {
                // Only a successful save sets isupdateB4A, which stops authentication from calling
                // this method on later launches.
                if (e == null) {
                    SharedPreferences data = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
                    data.edit().putBoolean("isupdateB4A", true).apply();
                } else {
                    Log.e("###", "device Token ERROR:"+e.getMessage().toString());
                }
            }
        });
    }
    /**
     * The error codes passed to ErrorActivity are 1 when postReviewResults finds no connection, 2
     * on HTTP 401 from either request, and 3 on any other non-200 status. Each method finishes the
     * splash.
     */
    void startNotOnlineErrorActivity () {
        Intent i = new Intent(getApplicationContext(), ErrorActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("error_code", 1);
        startActivity(i);
        finish();
    }
    void startUnauthorizedErrorActivity () {
        Intent i = new Intent(getApplicationContext(), ErrorActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("error_code", 2);
        startActivity(i);
        finish();
    }
    void startNetworkErrorActivity () {
        Intent i = new Intent(getApplicationContext(), ErrorActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("error_code", 3);
        startActivity(i);
        finish();
    }

    /**
     * Makes sure the master database exists and matches R.string.master_version, and copies it
     * from assets when it is missing or the versions differ.
     */
    static class InitDBAsyncTask extends AsyncTask<Void, Void, String> {

        WeakReference<Activity> activityReference;

        public InitDBAsyncTask(Activity activity) {
            super();
            activityReference = new WeakReference<>(activity);
        }

        //UIスレッド上で非同期処理の実行前処理を行う
        @Override
        protected void onPreExecute() {
        }

        //バックグランドで処理（ワーカースレッド上で実行）
        //引数: executeに渡す引数, 戻り値: onPostExecuteに渡す引数
        protected String doInBackground(Void... voids) {

            Activity act = this.activityReference.get();
            MasterDataHelper dbhelper = MasterDataHelper.getInstance(act);
            String err_string = "";

            SharedPreferences data = act.getSharedPreferences(act.getPackageName(), MODE_PRIVATE);
            // The error flag is cleared on every launch. It stays 0 unless this launch's copy
            // fails the size check, and only then does SettingActivity show its refresh button.
            data.edit().putInt("master_update_error", 0 ).apply();

            boolean need_db_init = false;
            if (dbhelper.checkDataBaseExists() == false) {
                need_db_init = true;
            } else {
                int master_ver = dbhelper.getVersion();
                String app_version = act.getString(R.string.master_version);
                String master_version = String.valueOf(master_ver);
                // Versions are compared as strings. For example, a database version of 12 becomes
                // "12" and matches only the exact resource text "12"; a resource of "012" would
                // force a copy.
                if( app_version.equals(master_version)) {
                    Log.v("###", "[initDB] master.db same");
                }
                else {
                    need_db_init = true;
                }
            }
            if(need_db_init)
            {
                Log.v("###", "[initDB] copying master.db");
                try {
                    long sz = dbhelper.copyDataBaseFromAsset();
                    String master_version = String.valueOf(dbhelper.getVersion());
                    data.edit().putString("master_version", master_version).apply();

                    // Same threshold as the settings refresh: below 500000, the message carries
                    // the size and version, and flag 1 is stored.
                    if( sz < 500000 ){
                        err_string = "データの更新が正しく行われませんでした";
                        err_string += "\nDBサイズ＝" + String.valueOf(sz);
                        err_string += "\nmaster_version＝" + master_version;
                        data.edit().putInt("master_update_error", 1 ).apply();
                        Log.v("###", "[initDB] DB copy failed." + err_string);
                        return err_string;
                    }

                } catch (Exception ex) {
                    Log.e("###", "[initDB] DB copy failed.");
                    return ex.getMessage() != null ? ex.getMessage() : ex.toString();
                }

                Log.v("###", "[initDB] done master.db");
            }
            // The empty string is returned both when the database was already current and when a
            // copy passed the size check.
            return err_string;
        }

        //UIスレッド上で非同期処理の実行後処理を行う
        //引数: doInBackgroundの戻り値
        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            final Activity act = this.activityReference.get();
            // A non-empty result is always a failure message, so only failures are shown.
            if (!result.isEmpty()) {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(act, result, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
}
