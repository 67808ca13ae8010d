/*
 * Builds the question-selection screen for study mode. The section's questions of one technical
 * type and chapter, excluding question_type 2, form sec_list. Each taxonomy checkbox shows how
 * many of its questions pass the chosen answer-status filter. update_count turns the checked
 * taxonomies plus that filter into question_id_list, which startActivity hands to
 * StudyQuestionActivity. condition_index selects the filter: 0 keeps all, 1 passes the list and
 * its status>0 subset to Util.array_sub, 2 keeps status 2, 3 keeps status 1, and 4 keeps starred
 * questions.
 */
package jp.dorvotro.ptot_core;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.gms.common.util.ArrayUtils;

import jp.zentara.kokunavi.model.MasterDataHelper;
import jp.zentara.kokunavi.model.Progress;
import jp.zentara.kokunavi.model.ProgressStatusDataHelper;

public class StudyConditionActivity extends ConditionActivity {

    /**
     * Both default to 0 when the launching intent lacks the extra, and every query below uses
     * them.
     */
    int technical_type;
    int chapter_id;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        // These are read before super.onCreate, so the overridden query methods already see them
        // if the base class calls them while it creates the screen.
        if(getIntent() != null) {
            technical_type = getIntent().getIntExtra( "technical_type", 0 );
            chapter_id = getIntent().getIntExtra( "chapter_id", 0 );
        }
        super.onCreate( savedInstanceState );
    }

    @Override
    protected void getAllQuestionList() {
        // Fills the inherited sec_list, the section's full pool. Its length is the total shown by
        // update_count, and its ids bound the per-taxonomy query in setTaxonomies.
        sec_list = MasterDataHelper.getInstance(this).getQuestionList( "technical_type=" + technical_type + " AND chapter_id=" + chapter_id + " AND section_id=" + section_id + " AND question_type!=2" );
    }

    @Override
    protected Progress getProgress() {
        // Progress is looked up in the study table for this section, scoped to the taxonomies
        // currently checked.
        return ProgressStatusDataHelper.getInstance( this ).getProgress( "study_progress_status", technical_type, chapter_id, section_id, getTaxonomies() );
    }

    @Override
    protected void setTaxonomies( int id, final int taxonomy, String taxonomyName ) {
        final CheckBox checkbox = ( CheckBox ) findViewById( id ).findViewById( R.id.checkbox );
        checkbox.setText( taxonomyName );

        // Narrows sec_list to this one taxonomy; a null result is handled as a taxonomy with no
        // questions.
        int question_id_list[] = MasterDataHelper.getInstance( this ).getQuestionList( "id IN (" + Util.join_ids( sec_list ) + ")  AND taxonomy=" + String.valueOf( taxonomy ));
        if( question_id_list != null ) {
            // Stays empty if condition_index is outside 0 to 4, so the row then shows 0 and is
            // disabled.
            int question_list_filter[] = {};  // 絞込み後の問題リスト
            switch (condition_index) {
                case 0:
                    question_list_filter = question_id_list;
                    break;
                case 1:
                    // まだ
                    question_list_filter = Util.array_sub(question_id_list, ProgressStatusDataHelper.getInstance(this).getAnswerQuestionIdList( "study_progress_status", question_id_list, "status>0"));
                    break;
                case 2:
                    // ×
                    question_list_filter = ProgressStatusDataHelper.getInstance(this).getAnswerQuestionIdList( "study_progress_status", question_id_list, "status=2" );
                    break;
                case 3:
                    // ○
                    question_list_filter = ProgressStatusDataHelper.getInstance(this).getAnswerQuestionIdList( "study_progress_status", question_id_list, "status=1" );
                    break;
                case 4:
                    // ブックマーク
                    question_list_filter = ProgressStatusDataHelper.getInstance(this).getAnswerQuestionIdList( "study_progress_status", question_id_list, "star=1" );
                    break;
            }
            ((TextView) findViewById( id ).findViewById( R.id.text )).setText( String.format( "%4d 問", question_list_filter.length ) );
            if (question_list_filter.length > 0) {
                setEnableTaxonomy( id, true );
            } else {
                setEnableTaxonomy( id, false );
            }
        }else{
            ((TextView) findViewById( id ).findViewById( R.id.text )).setText( String.format( "%4d 問", 0 ) );
            setEnableTaxonomy( id, false );
            checkbox.setChecked(false);
            return;
        }

        // Either check state triggers a full recount over every checked taxonomy rather than an
        // increment.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if( checkbox.isChecked() ) {
                    update_count();
                } else {
                    update_count();
                }
            }
        });

    }

    @Override
    void startActivity() {
        // 出題順をランダムに
        CheckBox cb = (CheckBox)findViewById(R.id.checkBoxOrderRandomize);
        if(cb.isChecked()) {
            question_id_list = Util.randomize( question_id_list );
        }

        Intent intent;
        intent = new Intent(getApplicationContext(), StudyQuestionActivity.class );
        intent.putExtra("chapter_name", chapter_name);

        intent.putExtra( "section_id", section_id );
        intent.putExtra( "section_name", section_name );
        intent.putExtra( "question_id_list", question_id_list );
        cb = (CheckBox)findViewById(R.id.checkBoxOptionRandomize);
        intent.putExtra( "option_randomize", cb.isChecked() );
        intent.putExtra( "retActivity", "StudylistActivity" );
        startActivity( intent );
    }

    @Override
    void update_count() {
        // Checked taxonomy ids are joined into one string; an empty string means none are checked.
        String taxonomies = Util.join_ids( ArrayUtils.toPrimitiveArray(getTaxonomies()) );
        int question_id_list_original[];
        if( taxonomies.length() > 0 ) {
            String taxonomies_condition = " AND taxonomy IN(" + taxonomies + ")";
            // Same section query as getAllQuestionList, restricted to the checked taxonomies, so
            // the status filter below runs over all of them together.
            question_id_list_original = MasterDataHelper.getInstance( this ).getQuestionList( "technical_type=" + technical_type + " AND chapter_id=" + chapter_id + " AND section_id=" + section_id + " AND question_type!=2" + taxonomies_condition );
            int question_list_filter[];  // 絞込み後の問題リスト
            switch (condition_index) {
                case 0:
                    question_list_filter = question_id_list_original;
                    break;
                case 1:
                    // まだ
                    question_list_filter = Util.array_sub(question_id_list_original, ProgressStatusDataHelper.getInstance(this).getAnswerQuestionIdList( "study_progress_status", question_id_list_original, "status>0"));
                    break;
                case 2:
                    // ×
                    question_list_filter = ProgressStatusDataHelper.getInstance(this).getAnswerQuestionIdList( "study_progress_status", question_id_list_original, "status=2");
                    break;
                case 3:
                    // ○
                    question_list_filter = ProgressStatusDataHelper.getInstance(this).getAnswerQuestionIdList( "study_progress_status", question_id_list_original, "status=1");
                    break;
                case 4:
                    // ブックマーク
                    question_list_filter = ProgressStatusDataHelper.getInstance(this).getAnswerQuestionIdList( "study_progress_status", question_id_list_original, "star=1");
                    break;
                default:
                    // An unknown index keeps the previously selected list unchanged.
                    question_list_filter = question_id_list;
            }
            // Stores the result in the inherited question_id_list, which startActivity sends, so
            // this count must run before starting.
            question_id_list = question_list_filter;
        }else{
            // With no taxonomy checked nothing is selected, and the start button below is
            // disabled.
            question_id_list = new int[0];
        }

        // For example, 12 selected out of a 40-question section shows "問題数： 12 / 40 問".
        int total_count = sec_list.length;
        int selected_count = question_id_list.length;
        ((TextView) findViewById( R.id.count_text )).setText( "問題数： " + selected_count + " / " + total_count + " 問" );
        boolean isEnable = (selected_count > 0);
        findViewById( R.id.start_button ).setEnabled( isEnable);
        ((TextView)findViewById(R.id.condition_sub_text )).setText(items[condition_index]);
    }

}
