/*
 * Ends a study session: the base class shows the result, and this subclass reads which screen to
 * return to. On back, it calls Util.deleteFiles and returns to the study list or the keyword
 * search screen.
 */
package jp.dorvotro.ptot_core;

import android.content.Intent;

public class StudyResultActivity extends ResultActivity {
    public String retActivity;

    @Override
    protected void setView() {
        super.setView();
        if(getIntent() != null) {
            // Read after super.setView, once the base view setup has run.
            retActivity = getIntent().getStringExtra( "retActivity" );
        }
    }

    @Override
    protected void updateProgress() {
        // 進捗は解答時に更新済み
    }

    @Override
    public void onBackPressed() {
        Util.deleteFiles( this );
        // The study list is the default, so any unrecognized name also returns there. CLEAR_TOP
        // reuses the target if it is already in the task and closes the screens above it.
        Class nextActivity = StudylistActivity.class;
        if (retActivity.equals("StudylistActivity") ){
            nextActivity = StudylistActivity.class;
        } else if (retActivity.equals("StudyWordsSearchActivity") ){
            nextActivity = StudyWordsSearchActivity.class;
        }
        Intent intent = new Intent( getApplicationContext(), nextActivity );
        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        startActivity(intent);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
