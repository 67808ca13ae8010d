/*
 * Keyword search screen for questions. It restores the last search state from JSON in the app's
 * SharedPreferences and lets the user type keywords, pick AND or OR, pick a target condition and
 * set two randomize options. It then runs the search and opens SearchedlistActivity with the
 * matching question IDs. wordSearchState is the shared state: onCreate or onRestoreInstanceState
 * fill it, setView pushes it into the widgets, and the listeners and onButtonClick write back into
 * it. search() reads the AND/OR choice from a view tag and its filters from stored search
 * settings, then narrows the query result by answer progress.
 */
package jp.dorvotro.ptot_core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jp.zentara.kokunavi.model.Chapter;
import jp.zentara.kokunavi.model.MasterDataHelper;
import jp.zentara.kokunavi.model.ProgressStatusDataHelper;
import jp.zentara.kokunavi.model.WordSearchSettingsState;
import jp.zentara.kokunavi.model.WordSearchState;

public class StudyWordsSearchActivity extends Activity {
	/**
	 * Codes for the target condition; search() switches on condition_index using
	 * OPTION_TYPE_NOTYET, OPTION_TYPE_WRONG_ANSWERED and OPTION_TYPE_CORRECT_ANSWERED, plus a
	 * literal 4 for starred questions.
	 */
	public final static int OPTION_TYPE_ALL = 0; // 全部
	public final static int OPTION_TYPE_NOTYET = 1; // 未解答
	public final static int OPTION_TYPE_WRONG_ANSWERED = 2; // 不正解
	public final static int OPTION_TYPE_CORRECT_ANSWERED = 3; // 正解済み
	public final static int OPTION_TYPE_ANSWERED = 4; // 解答済み
	public final static int OPTION_TYPE_FAVORITE = 5; // 付箋

	/**
	 * Upper bound on results: a search returning more than 100 IDs shows a dialog with the limit
	 * and the actual count instead of opening the result list.
	 */
	public static final int MAX_COUNT = 100;

	/**
	 * Screen state persisted as JSON under "wordSearchState": keywords, the AND/OR flag, the
	 * condition index into items and both randomize flags.
	 */
	WordSearchState wordSearchState;

	/**
	 * Year, chapter and taxonomy filters, reloaded from preferences on every search().
	 */
	WordSearchSettingsState wordSearchSettingsState;

	/**
	 * IDs from the latest search(); this array is the payload handed to SearchedlistActivity.
	 */
	int[] question_id_list; // 検索結果IDリスト

	/**
	 * Labels for the condition dialog and the condition subtitle; condition_index is a position in
	 * this array, so it must stay within 0 to 4.
	 */
	static final String[] items = { "すべての問題", "未解答の問題", "不正解の問題", "正解済みの問題", "付箋をつけた問題" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wordssearch);

		// A missing entry falls back to the empty default, which builds a fresh WordSearchState
		// instead of parsing JSON.
		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
		String wordSearchStateJson = sharedPreferences.getString("wordSearchState", "");
		Gson gson = new Gson();
		if (wordSearchStateJson.isEmpty()) {
			wordSearchState = new WordSearchState(null, true, 0, false, false);
		} else {
			wordSearchState = gson.fromJson(wordSearchStateJson, WordSearchState.class);
		}
		// initActivity runs before setView, so the checkbox listeners already exist when setView
		// calls setChecked and simply write the same values back.
		initActivity();

		setView();
	}

	protected void initActivity() {
		// Keywords are present only when a saved search had results; they are rejoined with single
		// spaces, so the original spacing is not restored.
		if (wordSearchState.keywords != null) {
			// テキスト入力の復元
			EditText keywordsEditText = (EditText) findViewById(R.id.keywords_input);
			keywordsEditText.setText(TextUtils.join(" ", wordSearchState.keywords));
		}
		// The touch listener only animates the button; returning false leaves the event
		// unconsumed, so normal click handling still runs.
		findViewById(R.id.search_button).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Util.buttonDownAnimation(findViewById(R.id.search_button));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					Util.buttonUpAnimation(findViewById(R.id.search_button));
				}
				return false;
			}
		});
		CheckBox checkBoxOrderRandomize = (CheckBox) findViewById(R.id.checkBoxOrderRandomize);
		checkBoxOrderRandomize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				wordSearchState.order_randomize = isChecked;
			}
		});
		CheckBox checkBoxOptionRandomize = (CheckBox) findViewById(R.id.checkBoxOptionRandomize);
		checkBoxOptionRandomize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				wordSearchState.option_randomize = isChecked;
			}
		});
	}

	/**
	 * Routing the AND/OR choice through onSegmentedButtonClick sets the view tags and backgrounds
	 * that search() and onButtonClick later read.
	 */
	void setView() {
		((TextView) findViewById(R.id.condition_sub_text)).setText(items[wordSearchState.condition_index]);
		((CheckBox) findViewById(R.id.checkBoxOrderRandomize)).setChecked(wordSearchState.order_randomize);
		((CheckBox) findViewById(R.id.checkBoxOptionRandomize)).setChecked(wordSearchState.option_randomize);
		if (wordSearchState.is_and) {
			onSegmentedButtonClick(findViewById(R.id.segmented_button_and));
		} else {
			onSegmentedButtonClick(findViewById(R.id.segmented_button_or));
		}
	}

	/**
	 * Dispatches on the clicked view's tag: back, search_setting, search or condition; any other
	 * tag does nothing.
	 */
	public void onButtonClick(View v) {
		if (v.getTag().equals("back")) {
			finish();
		} else if (v.getTag().equals("search_setting")) {
			startSearchSettingActivity();
		} else if (v.getTag().equals("search")) {
			// 絞り込み検索
			int rowCount = search();
			// Zero covers empty input, no matches and a null query result; all show the same info
			// dialog and stay on this screen.
			if (rowCount == 0) {
				new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle("").setMessage(getString(R.string.search_result_zero)).show();
				return;
			} else if (rowCount > MAX_COUNT) {
				// The message format receives the limit first and then the real count, for example
				// 100 and 250.
				new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle("").setMessage(String.format(getString(R.string.search_result_max), MAX_COUNT, rowCount)).show();
				return;
			}

			Intent i = new Intent(getApplicationContext(), SearchedlistActivity.class);
			i.putExtra("question_id_list", question_id_list);
			// Tag "0" on the AND button means OR is selected; any other value counts as AND.
			boolean is_and = !findViewById(R.id.segmented_button_and).getTag().equals("0");
			wordSearchState.is_and = is_and;
			wordSearchState.order_randomize = ((CheckBox) findViewById(R.id.checkBoxOrderRandomize)).isChecked();
			wordSearchState.option_randomize = ((CheckBox) findViewById(R.id.checkBoxOptionRandomize)).isChecked();
			Gson gson = new Gson();
			SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
			// The state is saved only after a search with 1 to 100 results, including the keywords
			// search() stored; onCreate restores it next time.
			sharedPreferences.edit().putString("wordSearchState", gson.toJson(wordSearchState)).apply();
			startActivity(i);
		} else if (v.getTag().equals("condition")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// A one-element array lets the anonymous listener change the pending choice; only OK
			// copies it back, so dismissing the dialog leaves condition_index untouched.
			final int[] tmp_condition_index = {wordSearchState.condition_index};
			builder.setTitle("対象");
			builder.setSingleChoiceItems(items, wordSearchState.condition_index, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					tmp_condition_index[0] = whichButton;
				}
			});
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					wordSearchState.condition_index = tmp_condition_index[0];
					((TextView) findViewById(R.id.condition_sub_text)).setText(items[wordSearchState.condition_index]);
				}
			});
			builder.show();
		}
	}

	/**
	 * Makes the tapped button the selected segment: tag "1" and the default background on it, tag
	 * "0" and the gray background on its partner. Any view other than the two segments is treated
	 * as AND. These tags are the only place search() and onButtonClick read the choice from.
	 */
	public void onSegmentedButtonClick(View v) {

		View v2;

		int id = v.getId();
		if (id == R.id.segmented_button_and) {
			v2 = findViewById(R.id.segmented_button_or);
			wordSearchState.is_and = true;
		} else if (id == R.id.segmented_button_or) {
			v2 = findViewById(R.id.segmented_button_and);
			wordSearchState.is_and = false;
		} else {
			v2 = findViewById(R.id.segmented_button_or);
			wordSearchState.is_and = true;
		}

		v.setTag("1");
		v2.setTag("0");

		Util.setBackground(v, getDrawableResource(R.drawable.bg_option_button_default));
		Util.setBackground(v2, getDrawableResource(R.drawable.bg_flat_gray_button));
	}

	void startSearchSettingActivity() {
		Intent intent = new Intent(getApplicationContext(), SearchSettingsActivity.class);
		startActivity(intent);
	}

	int search() {
		// Cleared first so that an empty or failed search does not leave the previous keywords in
		// the state.
		wordSearchState.keywords = null;

		EditText keywordsEditText = ((EditText) findViewById(R.id.keywords_input));
		String text = keywordsEditText.getText().toString();
		text = text.replaceAll("　", " "); // 全角→半角スペース
		text = text.trim();

		if (text.isEmpty()) {
			return 0;
		}

		text = convertNumericFromFullToHalf(text);
		// Because the text was trimmed, splitting on runs of spaces yields no empty tokens.
		final String[] keywords = text.split(" +");
		if (keywords.length == 0) {
			return 0;
		}

		// Same tag convention as onButtonClick: "0" on the AND button selects OR.
		String op = findViewById(R.id.segmented_button_and).getTag().equals("0") ? "OR" : "AND";

		// 設定を取得
		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
		String wordSearchSettingsStateJson = sharedPreferences.getString("wordSearchSettingsState", "");
		Gson gson = new Gson();
		if (wordSearchSettingsStateJson.isEmpty()) {
			wordSearchSettingsState = new WordSearchSettingsState();
		} else {
			wordSearchSettingsState = gson.fromJson(wordSearchSettingsStateJson, WordSearchSettingsState.class);
		}

		ArrayList<Integer> yearList = new ArrayList<Integer>();
		ArrayList<Chapter> chapterList = new ArrayList<Chapter>();
		ArrayList<Integer> taxonomyList = new ArrayList<Integer>();

		if (wordSearchSettingsState.selected_year_list != null) {
			// Int arrays are boxed into ArrayLists; a null setting leaves an empty list, so the
			// query never gets null lists.
			yearList = Arrays.stream(wordSearchSettingsState.selected_year_list).boxed().collect(Collectors.toCollection(() -> new ArrayList<Integer>()));
		}
		if (wordSearchSettingsState.selected_chapter1_id_list != null) {
			int chapter_type = wordSearchSettingsState.chapter1_ttype;
			for (int i : wordSearchSettingsState.selected_chapter1_id_list) {
				// Each chapter carries only its ID and the type from the matching ttype setting,
				// with an empty name; lists 1 and 2 are merged into one chapterList.
				final Chapter chapter = new Chapter(i, "", chapter_type);
				chapterList.add(chapter);
			}
		}
		if (wordSearchSettingsState.selected_chapter2_id_list != null) {
			int chapter_type = wordSearchSettingsState.chapter2_ttype;
			for (int i : wordSearchSettingsState.selected_chapter2_id_list) {
				final Chapter chapter = new Chapter(i, "", chapter_type);
				chapterList.add(chapter);
			}
		}
		if (wordSearchSettingsState.selected_taxonomy_list != null) {
			taxonomyList =
					Arrays.stream(wordSearchSettingsState.selected_taxonomy_list)
							.boxed()
							.collect(Collectors.toCollection(() -> new ArrayList<Integer>()));
		}
		question_id_list = MasterDataHelper.getInstance(this).getQuestionListByKeywords(keywords, op, yearList, chapterList, taxonomyList);
		// A null query result counts as no results, and keywords stay null.
		if (question_id_list == null) {
			return 0;
		}

		// Each case asks ProgressStatusDataHelper for the IDs among the current results that meet
		// a condition in study_progress_status. The not-yet case passes the answered IDs
		// (status>0) to Util.array_sub, and the others pass their matches to Util.sort_array.
		// Condition 0 keeps the query result unchanged.
		switch (wordSearchState.condition_index) {
		case OPTION_TYPE_NOTYET: // 未解答の問題
			String noAnsweredCondition = "status>0";
			question_id_list =
					Util.array_sub(question_id_list,
							ProgressStatusDataHelper.getInstance(this).getAnswerQuestionIdList("study_progress_status", question_id_list, noAnsweredCondition));
			break;
		case OPTION_TYPE_WRONG_ANSWERED: // 不正解の問題
			String noCorrectAnswerCondition = "status=2";
			question_id_list =
					Util.sort_array(question_id_list,
							ProgressStatusDataHelper.getInstance(this).getAnswerQuestionIdList("study_progress_status", question_id_list, noCorrectAnswerCondition));
			break;
		case OPTION_TYPE_CORRECT_ANSWERED: // 正解済みの問題
			String correctAnswerCondition = "status=1";
			question_id_list =
					Util.sort_array(question_id_list,
							ProgressStatusDataHelper.getInstance(this).getAnswerQuestionIdList("study_progress_status", question_id_list, correctAnswerCondition));
			break;
		case 4: // 付箋を付けた問題
			String starStatus = "star=1";
			question_id_list =
					Util.sort_array(question_id_list,
							ProgressStatusDataHelper.getInstance(this).getAnswerQuestionIdList("study_progress_status", question_id_list, starStatus));
			break;
		default:
			break;
		}

		// A null after filtering also counts as zero results, leaving keywords null.
		if (question_id_list == null) {
			return 0;
		}
		Log.d("###", "count=" + Integer.toString(question_id_list.length));

		// Keywords are stored only on success, ready for onButtonClick to persist.
		wordSearchState.keywords = keywords;

		return question_id_list.length;
	}

	/**
	 * Replaces each run of full-width digits with ASCII digits and copies all other text
	 * unchanged. idx marks the end of the last match, so the text between matches is appended
	 * before each converted run and the tail after the loop. Example: "第１２回" gives "第" + "12" +
	 * "回". NFKC is applied only to the digit runs, so other full-width characters stay as typed.
	 */
	protected String convertNumericFromFullToHalf(String no) {
		// 全角数字を半角数字に変換する
		Log.d("###", no);
		Pattern p = Pattern.compile("[０-９]+"); // 全角数字
		Matcher m = p.matcher(no);
		String result = "";
		int idx = 0;
		while (m.find()) {
			Log.d("###", "matcher:" + m.start() + m.end());
			Log.d("###", m.group());

			result += no.substring(idx, m.start());
			result += Normalizer.normalize(m.group(), Normalizer.Form.NFKC);

			idx = m.end();
		}

		if (idx < no.length()) {
			result += no.substring(idx, no.length());
		}

		return result;
	}

	/**
	 * Thin wrapper over Activity.getDrawable, used for the segment backgrounds.
	 */
	public Drawable getDrawableResource(int resId) {
		return getDrawable(resId);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the raw text box content and the whole state as JSON, so a recreated activity gets
		// both back even without a completed search.
		EditText keywordsEditText = ((EditText) findViewById(R.id.keywords_input));
		outState.putString("keywords_input", keywordsEditText.getText().toString());
		Gson gson = new Gson();
		outState.putString("wordSearchState", gson.toJson(wordSearchState));

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs after onCreate, so the bundle values replace what was loaded from preferences;
		// setView then refreshes the widgets from the restored state.
		super.onRestoreInstanceState(savedInstanceState);

		EditText keywordsEditText = ((EditText) findViewById(R.id.keywords_input));
		keywordsEditText.setText(savedInstanceState.getString("keywords_input"));
		Gson gson = new Gson();
		wordSearchState = gson.fromJson(savedInstanceState.getString("wordSearchState"), WordSearchState.class);

		setView();
	}

}
