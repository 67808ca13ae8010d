/*
 * Starts SplashActivity with the boolean extra "push" set to true, then calls finish() so this
 * relay activity does not stay open behind it.
 */
package jp.dorvotro.takudrill_ns_app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.dorvotro.ptot_core.SplashActivity;

public class PushDialogActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
        intent.putExtra("push", true);
        startActivity(intent);
        finish();
    }

}
