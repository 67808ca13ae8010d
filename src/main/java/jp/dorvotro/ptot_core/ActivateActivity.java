/*
 * Collects an ID and password, posts them to the server's activate.php endpoint and, on success,
 * stores the result and fetches an FCM token to register the device before opening the title
 * screen. onButtonClick is the entry point: the activate path checks Google Play services,
 * doActivate validates input and connectivity and shows a blocking progress dialog, and activate
 * sends the request. The success callback waits five seconds before deciding whether to continue.
 * The flag is_registered_nifty links these steps: each button press resets it, the "無視" choice or
 * a successful token fetch sets it, and the delayed check reads it to choose between moving on and
 * failActivate.
 */
package jp.dorvotro.ptot_core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.HttpURLConnection;

import jp.zentara.kokunavi.model.ExamDataHelper;

import org.json.JSONObject;

/**
 * Activateを行うActivityクラス
 */
public class ActivateActivity extends AppCompatActivity {

    private static String MOBILE_BACKEND_FIELD01 = "USER_ID";

    String deviceTokenSearch = "";
    /**
     * Both activate and saveDeviceTokenToServer reassign this, so it holds whichever request was
     * started last.
     */
    HttpRequestAsyncTask m_httpAsyncTask;
    /**
     * Created once in onCreate and reused by every attempt; doActivate treats isShowing as "a
     * request is in flight".
     */
    ProgressDialog progressDialog;

    /**
     * Copied from the input fields only after doActivate's checks pass; read when building the
     * request and again in the success callback.
     */
    String user_id;
    String user_password;

    boolean is_activate;
    Handler handler;
    /**
     * Reset in onButtonClick and failActivate, set true by the ignore choice or by a non-null FCM
     * token, and read by the five-second check to decide success or a network error.
     */
    boolean is_registered_nifty;


    /**
     * Activity生成時の処理
     *
     * @param savedInstanceState 前回保存時の状態
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate);

        View v = findViewById(R.id.button_activate);
        // The touch listeners only play press animations; returning false leaves the event
        // unconsumed, so the button's normal click handling still runs.
        v.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if( event.getAction() == MotionEvent.ACTION_DOWN ) {
                    Util.buttonDownAnimation(findViewById(R.id.button_activate));
                }else if( event.getAction() == MotionEvent.ACTION_UP ){
                    Util.buttonUpAnimation(findViewById(R.id.button_activate));
                }
                return false;
            }
        });
        v = findViewById(R.id.button_trial);
        v.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if( event.getAction() == MotionEvent.ACTION_DOWN ) {
                    Util.buttonDownAnimation(findViewById(R.id.button_trial));
                }else if( event.getAction() == MotionEvent.ACTION_UP ){
                    Util.buttonUpAnimation(findViewById(R.id.button_trial));
                }
                return false;
            }
        });

        progressDialog = new ProgressDialog(this);
    }

    /**
     * Dispatches on the view's tag: "activate" runs authentication, "trial" goes straight on, and
     * any other tag does nothing.
     */
    public void onButtonClick( View view ){
        // Cleared first so a flag left over from an earlier attempt cannot make the delayed check
        // pass.
        is_registered_nifty = false;
        if( view.getTag().equals("activate") ) {
            if( GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS ) {
                doActivate();
            }else{
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Push通知設定")
                        .setMessage("GooglePlay開発者サービスを更新する必要があります。更新後、認証を行ってください。\n※更新を行わないとPush通知を受け取れなくなる可能性があります。")
                        .setPositiveButton("更新する", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Choosing to update shows Google's resolution dialog and does not
                                // authenticate, so the user must press the button again
                                // afterwards.
                                showGoogleApiErrorDialog();
                            }
                        })
                        .setNegativeButton("無視", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Ignoring sets the flag before activating, so the success path
                                // skips token registration and the delayed check proceeds without
                                // a device token.
                                is_registered_nifty = true;
                                doActivate();
                            }
                        })
                        .show();
            }
        }else if( view.getTag().equals("trial") ) {
            startNextActivity();
        }
    }

    public void showGoogleApiErrorDialog(){
        // Re-queries the current status so the error dialog matches the actual problem; 0 is
        // passed as the request code.
        int gcmAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, gcmAvailable, 0);
        dialog.show();
    }

    /**
     * 認証を行う
     */
    public void doActivate(){

        // Ignores repeated taps while the dialog from an earlier request is still showing.
        if( progressDialog.isShowing() ){
            return;
        }

        EditText eid = (EditText) findViewById(R.id.edittext_id);
        EditText epassword = (EditText) findViewById(R.id.userpassword);

        // Names each empty field; with both empty the message reads "IDパスワード" followed by
        // "が入力されていません".
        String msg = "";
        if (TextUtils.isEmpty(eid.getText().toString())) msg += "ID";
        if (TextUtils.isEmpty(epassword.getText().toString())) msg += "パスワード";
        if (TextUtils.isEmpty(msg) == false) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("確認")
                    .setMessage(msg + "が入力されていません")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }

        // Connectivity is checked before the fields are copied or the dialog is shown, so an
        // offline attempt changes no state.
        if( HttpRequest.isOnline(this) == false ) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("接続エラー")
                    .setMessage(getString(R.string.error_not_online))
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }

        user_id = eid.getText().toString();
        user_password = epassword.getText().toString();

        //認証を行う
        progressDialog.setMessage("認証中...");
        // Non-cancelable, so the user cannot dismiss it mid-request; failActivate,
        // startNextActivity, cancel, or the permission request path closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        activate();
    }

    /**
     * Activity休止時の処理
     */
    @Override
    public void onPause(){
        super.onPause();
    }

    /**
     * サーバに実際に通信を行いActivateを行う
     */
    void activate(){

        // Starts each attempt as not activated; only the delayed success branch sets it true.
        is_activate = false;
        try {

            // The request body carries the entered credentials under the keys user_id and
            // user_password.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", user_id);
            jsonObject.put("user_password", user_password);

            m_httpAsyncTask = new HttpRequestAsyncTask(this, "activate.php", jsonObject, new HttpRequestAsyncTask.AsyncTaskCallback() {
                @Override
                public void preExecute() {
                }

                @Override
                public void postHttp(String response) throws Exception {

                }

                @Override
                public void postExecute(int http_status_code, String response){
                    try {

                        // A 401 resets the stored activation and asks the user to re-enter
                        // credentials; any other non-200 status shows a generic retry message.
                        if (http_status_code != HttpURLConnection.HTTP_OK) {
                            if (http_status_code == HttpURLConnection.HTTP_UNAUTHORIZED) { // user_idとuser_password
                                Util.reset_activate(getApplicationContext());
                                failActivate("認証エラー", "ユーザIDまたはパスワードが一致しません。再入力してください");
                                return;
                            }

                            failActivate("認証エラー", "認証に失敗しました。しばらくたってから再度認証を行ってください。");
                            return;
                        }

                        SharedPreferences pref = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
                        // If parsing throws, the catch below shows the exception text and the
                        // password is not stored.
                        JsonParserUtil.parseActivate(getApplicationContext(), response);
                        pref.edit().putString("user_password", user_password).apply();

                        // Token registration runs asynchronously and sets the flag from its own
                        // callback, so it is started before the timer below.
                        if (is_registered_nifty == false) {
                            registerInstallation();
                        }

                        // 5sec待ってダイアログを閉じる
                        handler = new Handler();
                        // The fixed 5000 ms delay gives the token fetch time to finish; if it has
                        // not set the flag by then, the attempt fails with a network error even
                        // though the server accepted the credentials.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (is_registered_nifty) {
                                    is_activate = true;
                                    /*Runtime the permission notification*/
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                        askNotificationPermission();
                                    } else {
                                        startNextActivity();
                                    }
                                } else {
                                    failActivate("通信エラー", getString(R.string.error_network));
                                }
                            }
                        }, 5000);

                    } catch (Exception e) {
                        Log.e("###", e.toString());
                        failActivate("認証エラー", e.toString());
                    }
                    return;
                }

                @Override
                public void cancel() {
                    // A cancelled request only closes the progress dialog; no error is shown.
                    if( progressDialog != null && progressDialog.isShowing() ){
                        progressDialog.dismiss();
                    }
                }
            });
            m_httpAsyncTask.execute();

        } catch (Exception e) {
            // Failure to build the JSON body or start the task is logged and the method returns.
            Log.e("###", e.toString());
            return;
        }
    }

    // Runtime the permission notification (API 33 later)
    private void askNotificationPermission() {
        // Three outcomes: already granted proceeds; a rationale case proceeds without asking
        // again; otherwise the progress dialog is closed and the system prompt is launched.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED) {
            // FCM SDK (and your app) can post notifications.
            startNextActivity();
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            // Continue without asking for the permission again
            startNextActivity();
        } else {
            // Directly ask for the permission
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED. Both outcomes continue to the next screen.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        // Proceed regardless of whether the permission was granted
        if (isGranted) {
            startNextActivity();
        } else {
            startNextActivity();
        }
    });

    /**
     * Push端末登録を行う
     */
    public void registerInstallation() {
        // Runs asynchronously; on failure it only logs, leaving the flag false so the delayed
        // check in activate reports a network error.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (task.isSuccessful() == false) {
                    Log.w("###", "Fetching FCM registration token failed", task.getException());
                    return;
                }
                String deviceToken = task.getResult();
                if( deviceToken != null ){
                    // The flag is set as soon as a token arrives, before the server save, so the
                    // outcome of setDeviceToken.php does not affect the delayed check.
                    is_registered_nifty = true;
                    createNotificationChannel();
                    Log.d("###", "GET TOKEN");
                    saveDeviceTokenToServer(deviceToken);
                }else{
                    Log.e("###", "device Token ERROR");
                }
            }
        });
    }

    private void createNotificationChannel() {
        // Create channel to show notifications.
        String channelId  = getString(R.string.channel_id);
        String channelName = getString(R.string.channel_name);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // Creating a channel whose ID already exists does not add a duplicate, so repeated
        // activations are harmless here.
        notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * FCMのデバイストークンをサーバに保存
     *
     * @param deviceToken デバイストークン
     */
    private void saveDeviceTokenToServer(final String deviceToken) {

        Log.e("###saveDeviveTokenToServer", "GETTOKEN");

        // Returns without sending when Util.validated_user rejects the stored user or the device
        // is offline.
        if( Util.validated_user(this) == false || HttpRequest.isOnline(this) == false) {
            return;
        }

        ExamDataHelper helper = ExamDataHelper.getInstance(this);
        helper.getLatestExam();

        SharedPreferences pref = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);

        try {

            JSONObject jsonObject = new JSONObject();
            // Built from preferences rather than the input fields: the stored user_id is sent as
            // both system_id and user_id, and absent keys are sent as empty strings.
            jsonObject.put("system_id", pref.getString("user_id",""));
            jsonObject.put("user_id", pref.getString("user_id",""));
            jsonObject.put("password",pref.getString("password",""));
            jsonObject.put("device_token", deviceToken);

            m_httpAsyncTask = new HttpRequestAsyncTask(this, "setDeviceToken.php", jsonObject, new HttpRequestAsyncTask.AsyncTaskCallback() {
                @Override
                public void preExecute() {
                }

                @Override
                public void postHttp(String response) throws Exception {

                }

                // The response is not examined; the token upload is best-effort.
                @Override
                public void postExecute(int http_status_code, String response){

                }

                @Override
                public void cancel() {
                    // no action
                }
            });
            m_httpAsyncTask.execute();

        } catch (Exception e) {
            Log.e("###", e.toString());
            return;
        }
    }

    // 認証を失敗した
    void failActivate(String title, String message){

        // Clears the flag and closes the progress dialog so a new attempt can start from this
        // screen.
        if( is_registered_nifty ){
            is_registered_nifty = false;
        }

        if( progressDialog != null && progressDialog.isShowing() ){
            progressDialog.dismiss();
        }

        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
                    // The close button only dismisses the alert; the user stays here to retry.
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    void startNextActivity(){
        SharedPreferences pref = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        // Writes the default fetch schedule on every exit from this screen, including the trial
        // path.
        pref.edit().putLong("fetch_schedule", FetchScheduler.DEF_FETCH_SCHEDULE).apply();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        Intent intent = new Intent(getApplicationContext(), TitleActivity.class);
        // With CLEAR_TOP, if a TitleActivity already exists in the task, the activities above it
        // are removed instead of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        // Reports success to any caller that started this activity for a result, then removes this
        // screen.
        setResult(RESULT_OK);
        finish();
    }
}
