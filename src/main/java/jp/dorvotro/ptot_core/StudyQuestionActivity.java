/*
 * Runs the study quiz over the question ids handed in. Each answer's result and star are stored in
 * the study_progress_status table as the user goes rather than at the end. The base class drives
 * the questions and calls these overrides for star lookup, star toggling, result storage and
 * option order. finishTerm, after optional confirmation, hands the totals and the return screen
 * name to StudyResultActivity.
 */
package jp.dorvotro.ptot_core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import jp.zentara.kokunavi.model.ProgressStatus;
import jp.zentara.kokunavi.model.ProgressStatusDataHelper;
import jp.zentara.kokunavi.model.Question;

public class StudyQuestionActivity extends QuestionActivity {
    public String retActivity;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        if(getIntent() != null) {
            // Passed through unchanged to the result screen, which uses it to decide where back
            // navigation goes.
            retActivity = getIntent().getStringExtra( "retActivity" );
        }
    }

    @Override
    protected void setHistory(boolean correct) {
    }

    @Override
    protected boolean getStatusStar( int question_id ) {
        ProgressStatus progressStatus = ProgressStatusDataHelper.getInstance( this ).getProgressStatus( "study_progress_status", question_id );
        // A question with no stored status counts as unstarred.
        if( progressStatus != null ) {
            return progressStatus.star;
        }
        return false;
    }

    @Override
    protected Boolean flipAnswerStar( int question_id ) {
        return ProgressStatusDataHelper.getInstance( this ).flipAnswerStar( "study_progress_status", question_id );
    }

    @Override
    protected void updateResult(int question_id, boolean correct ) {
        // Written at answer time, so every answered question already has its status when the
        // result screen opens.
        ProgressStatusDataHelper.getInstance( this ).setProgressStatus( "study_progress_status", question_id, correct ? ProgressStatus.CORRECT : ProgressStatus.INCORRECT );
    }

    @Override
    protected void setRandomizeMap( Question question ) {
        // Shuffles only when the user asked for it and the question allows it (nonzero
        // randomize_type). Four-option apps and four-option questions use the four-choice shuffle.
        if( option_randomize && question.randomize_type != 0 ) {
            // 選択肢をランダム表示
            if( Util.isOptions4App( this ) || question.question_type == Question.QUESTION_TYPE_OP4  ) {
                randomize_map = question.randomize4choice();
            } else {
                randomize_map = question.randomize();
            }
        } else {
            // Unshuffled maps are the 1-based identity, e.g. {1, 2, 3, 4} for four options.
            if( Util.isOptions4App( this ) || question.question_type == Question.QUESTION_TYPE_OP4  ) {
                randomize_map = new int[]{1, 2, 3, 4};
            } else{
                randomize_map = new int[]{1, 2, 3, 4, 5};
            }
        }
    }

    @Override
    void finishTerm( Boolean confirm ) {
        if( confirm ) {
            // Choosing はい re-enters this method with confirm false; いいえ just closes the dialog.
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("確認")
                    .setMessage("学習を終了します。よろしいですか？")
                    .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishTerm( false );
                        }
                    })
                    .setNegativeButton( "いいえ", null )
                    .show();
        } else {
            // For example, 10 questions with 7 answered and 5 correct sends 10, 7 and 5. This
            // screen is not finished, so the quiz stays beneath the result.
            Intent intent = new Intent( getApplicationContext(), StudyResultActivity.class );
            intent.putExtra( "section_id", section_id );
            intent.putExtra( "number_of_questions", question_id_list.length );     // トータル問題数
            intent.putExtra( "number_of_answers", Util.count_nonzero( answerd_list )   );    // 回答数
            intent.putExtra( "number_of_corrects", Util.count_nonzero( correct_list ) );     // 正解数
            intent.putExtra( "retActivity", retActivity );
            startActivity( intent );
        }
    }
}
