/*
 * Exam result screen. Pressing back deletes files through Util.deleteFiles, then returns to the
 * exam list, clearing the activities above it.
 */
package jp.dorvotro.ptot_core;

import android.content.Intent;

public class ExamResultActivity extends ResultActivity {

    @Override
    public void onBackPressed() {
        // 戻るボタンが押されたのでファイルを先に削除
        Util.deleteFiles(this);
        Intent intent = new Intent(getApplicationContext(), ExamlistActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
