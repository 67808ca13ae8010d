/*
 * Shows the study menu, whose two entries, the study list and keyword search, open only for a
 * validated user. When the device is online, they also open only after the server accepts the
 * stored credentials. onButtonClick dispatches on the clicked view's tag and records the target
 * screen in m_nextActivity. authentication then either opens that screen at once when offline, or
 * sends an asynchronous request whose callback opens it on HTTP 200. A failed local check sends
 * the user to ActivateActivity, and a launch intent carrying the push flag forwards straight to
 * ExamlistActivity.
 */
package jp.dorvotro.ptot_core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class StudyMenuActivity extends Activity {
    /**
     * Created in onCreate and shared by the request callbacks, which show it before the request
     * and dismiss it on every completion path.
     */
    ProgressDialog progressDialog;
    /**
     * Set just before authentication, because the asynchronous callback reads it later to decide
     * which screen to open.
     */
    Class m_nextActivity;
    HttpRequestAsyncTask m_httpAsyncTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(this);
        setContentView(R.layout.activity_studymenu);

        // Returning false lets the button keep handling the touch, so its normal click handling
        // still runs after the press and release animations.
        findViewById( R.id.study_button ).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if( motionEvent.getAction() == MotionEvent.ACTION_DOWN ) {
                    Util.buttonDownAnimation( findViewById( R.id.study_button ) );
                } else if( motionEvent.getAction() == MotionEvent.ACTION_UP ) {
                    Util.buttonUpAnimation( findViewById( R.id.study_button ) );
                }
                return false;
            }
        });
        findViewById( R.id.keyowrd_button ).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if( motionEvent.getAction() == MotionEvent.ACTION_DOWN ) {
                    Util.buttonDownAnimation( findViewById( R.id.keyowrd_button ) );
                } else if( motionEvent.getAction() == MotionEvent.ACTION_UP ) {
                    Util.buttonUpAnimation( findViewById( R.id.keyowrd_button ) );
                }
                return false;
            }
        });
    }

    @Override
    public void onStart(){
        super.onStart();
        // push defaults to false, so only an intent that sets it forwards to the exam list.
        if( getIntent().getBooleanExtra( "push", false) ) {
            Intent intent = new Intent(getApplicationContext(), ExamlistActivity.class );
            startActivity( intent );
        }
        // Removed so that coming back to this screen, which runs onStart again, does not forward a
        // second time.
        getIntent().removeExtra( "push" );
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * Dispatches on the view tag, so the tag strings, including "keyowrd", must match the tags set
     * on the views exactly.
     */
    public void onButtonClick( View v ) {
        if(v.getTag().equals("back") ) {           // 戻る
            finish();
        } else if(v.getTag().equals("keyowrd") ) { // キーワード
            if( isActivate() ) {
                m_nextActivity = StudyWordsSearchActivity.class;
                // Clears both saved search-state keys before the search screen is opened.
                initWordSearchState();
                authentication();
            }
        } else if(v.getTag().equals("study") ) { // 学習
            if( isActivate() ) {
                m_nextActivity = StudylistActivity.class;
                authentication();
            }
        } else if(v.getTag().equals("activate") ) { // アクティベート
            Intent intent = new Intent( getApplicationContext(), ActivateActivity.class );
            // With CLEAR_TOP, an ActivateActivity already in the task is brought forward and the
            // screens above it are closed; this menu is finished as well.
            intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            startActivity( intent );
            finish();
        }
    }

    boolean isActivate() {
        // A validated user passes with no message. Otherwise the message separates an activated
        // but unauthorized user from one not yet activated, and the activation screen opens while
        // this menu stays in the stack.
        if (Util.validated_user( this ) == true) {
            return true;
        }
        String message;
        if( Util.is_activate(this) ) {
            message = getApplicationContext().getString(R.string.error_unauthorized);
        }else{
            message = getApplicationContext().getString(R.string.warning_not_acivate);
        }
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT );
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        Intent intent = new Intent( getApplicationContext(), ActivateActivity.class );
        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        startActivity( intent );
        return false;
    }

    void initWordSearchState() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE );
        // Each removal uses its own editor applied asynchronously, and both keys end up removed.
        pref.edit().remove("wordSearchState").apply();
        pref.edit().remove("wordSearchSettingsState").apply();
    }

    void authentication() {
        try {
            // When offline, the server check is skipped and the target opens directly.
            if( HttpRequest.isOnline(this) == false ) {
                Intent intent = new Intent(getApplicationContext(), m_nextActivity );
                startActivity(intent);
                return;
            }
            SharedPreferences pref = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE );
            JSONObject json = new JSONObject();
            // Missing credentials are sent as empty strings.
            json.put("user_id",  pref.getString("user_id", "") );
            json.put("password", pref.getString("password", "") );

            m_httpAsyncTask = new HttpRequestAsyncTask(this, "authenticate.php", json, new HttpRequestAsyncTask.AsyncTaskCallback() {
                @Override
                public void preExecute() {
                    progressDialog.setMessage("処理中...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }

                @Override
                public void postHttp(String result) throws Exception {}

                @Override
                public void postExecute(int httpStatusCode, String result){
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // A 401 also resets the local activation. Any other non-200 status only
                        // shows the error with the server's response text appended.
                        if(httpStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED){
                            // 認証エラーのためアクティベート状態をリセット
                            Util.reset_activate(getApplicationContext());
                            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.error_unauthorized) + "\n(" + result + ")", Toast.LENGTH_LONG).show();
                        } else if(httpStatusCode == HttpURLConnection.HTTP_OK){
                            Intent intent = new Intent(getApplicationContext(), m_nextActivity);
                            startActivity(intent);
                        } else {
                            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.error_unauthorized) + "\n(" + result + ")", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Log.e( "###", e.toString());
                    } finally {
                        // Dismissed again here so the dialog closes even if the code above throws.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }
                @Override
                public void cancel(){
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
            m_httpAsyncTask.execute();
        } catch (Exception e) {
            // Errors while building or starting the request are only logged, and no screen opens.
            Log.e("###", e.toString());
        }
    }

}
