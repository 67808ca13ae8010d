package jp.dorvotro.ptot_core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * The app's menu: opens the study menu, the exam list, the review list and the settings, and
 * schedules the two background services for a registered user.
 */
public class TitleActivity extends Activity {

    /**
     * Each id here gets the press animation; a new menu button also needs its tag handled in
     * onButtonClick.
     */
    static final int[] MENU_BUTTONS = { R.id.menu_study_button, R.id.menu_exam_button, R.id.menu_review_button, R.id.menu_setting_button };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_title);

        for (int id : MENU_BUTTONS) {
            findViewById(id).setOnTouchListener(new View.OnTouchListener() {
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

        // Nothing else starts the periodic exam fetch and review upload. Each later run of a
        // service reschedules itself, and setting the same request code again replaces the alarm.
        if (Util.validated_user(this)) {
            // This is the preferences file named after the package, the same one
            // UpdateProgressAsyncTask reads.
            SharedPreferences pref = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
            // The interval is in milliseconds, since it is added to currentTimeMillis. An interval
            // of 3600000 puts the first run an hour away.
            long fetch_schedule = pref.getLong("fetch_schedule", FetchScheduler.DEF_FETCH_SCHEDULE);
            FetchScheduler fs = new FetchScheduler(getApplicationContext());
            // Both services share one interval and first time, and their different request codes
            // keep the two alarms apart.
            fs.set(GetExaminationIntentService.class, System.currentTimeMillis() + fetch_schedule, FetchScheduler.REQUEST_CODE_GETEXAMINATION, fetch_schedule);
            fs.set(PostReviewResultsIntentService.class, System.currentTimeMillis() + fetch_schedule, FetchScheduler.REQUEST_CODE_POSTREVIEWRESULTS, fetch_schedule);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A "push" launch forwards to the exam list once; the extra is removed so that a later
        // onStart on the same intent does not forward again.
        if (getIntent().getBooleanExtra("push", false)) {
            // TitleActivity stays under the exam list, so back returns to the menu.
            Intent intent = new Intent(getApplicationContext(), ExamlistActivity.class);
            startActivity(intent);
        }
        // Removing the extra is harmless when it is absent.
        getIntent().removeExtra("push");
    }

    public void onButtonClick(View v) {
        Class next;
        if (v.getTag().equals("study")) {            // 自習
            next = StudyMenuActivity.class;
        } else if (v.getTag().equals("exam")) {      // テスト
            next = ExamlistActivity.class;
        } else if (v.getTag().equals("review")) {    // 復習
            next = ReviewlistActivity.class;
        } else if (v.getTag().equals("setting")) {   // 設定
            next = SettingActivity.class;
        } else {
            // An unknown tag opens nothing.
            return;
        }
        Intent intent = new Intent(getApplicationContext(), next);
        startActivity(intent);
    }
}
