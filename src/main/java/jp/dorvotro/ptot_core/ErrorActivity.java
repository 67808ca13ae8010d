/*
 * Reads error_code once and uses it twice: in onCreate to pick the message and the button label,
 * and in onButtonClick to pick the screen that follows.
 */
package jp.dorvotro.ptot_core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows why the app cannot go on. The "error_code" extra is 1 offline, 2 unauthorized (the
 * activation was reset) and 3 for other network failures.
 */
public class ErrorActivity extends Activity {

    int error_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);

        // A missing extra gives 0, which falls to the default network message and the retry path.
        error_code = getIntent().getIntExtra("error_code", 0);

        int message;
        switch (error_code) {
            case 1:
                message = R.string.error_not_online;
                break;
            case 2:
                message = R.string.error_unauthorized;
                break;
            default:
                message = R.string.error_network;
        }
        ((TextView) findViewById(R.id.error_text)).setText(getString(message));
        // Unauthorized leads to the activation screen; every other error retries the start-up.
        ((Button) findViewById(R.id.error_button)).setText(error_code == 2 ? "利用者登録へ" : "再試行");

        findViewById(R.id.error_button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    Util.buttonDownAnimation(view);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    Util.buttonUpAnimation(view);
                }
                // Returning false lets the click still reach onButtonClick after the animation.
                return false;
            }
        });
    }

    public void onButtonClick(View v) {
        if (v.getTag().equals("next")) {
            Intent intent = new Intent(getApplicationContext(), error_code == 2 ? ActivateActivity.class : SplashActivity.class);
            // If the target activity is already in the task, the activities above it are closed;
            // finish removes this screen in every case.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
}
