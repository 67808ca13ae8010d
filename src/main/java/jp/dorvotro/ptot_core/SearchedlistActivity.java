/*
 * Lists the questions whose ids arrive in the "question_id_list" intent extra, all pre-selected,
 * and lets the user untick some before starting a study session with the rest. Each row shows a
 * heading built from the question's metadata and a snippet of the first field containing a search
 * keyword, with that keyword coloured red. The keywords and ordering options come from the
 * WordSearchState JSON stored under "wordSearchState" in the package-named shared preferences.
 * Checkbox changes update each row's isSelected flag and the counter in the title. The start
 * button gathers the ticked ids, optionally shuffles them, and passes them to
 * StudyQuestionActivity.
 */
package jp.dorvotro.ptot_core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import jp.zentara.kokunavi.model.MasterDataHelper;
import jp.zentara.kokunavi.model.Question;
import jp.zentara.kokunavi.model.WordSearchState;

public class SearchedlistActivity extends Activity  {

	// パラメータ
	int[] question_id_list;

	@Override
	protected void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// パラメータ取得
		if(getIntent() != null) {
			question_id_list = getIntent().getIntArrayExtra("question_id_list");
		}

		// 画面表示
		setContentView(R.layout.activity_searchedlist);

		// The list is only filled when Util.validated_user accepts this activity; otherwise the
		// layout shows with no rows.
		if(Util.validated_user(this)) {
			// リスト
			setList();
		}

	}


	/**
	 * Loads the questions for the passed ids, shows their total as both counts in the title, and
	 * binds them to the list.
	 */
	void setList() {

		// 問題リスト取得
		ArrayList<Question> questionList = MasterDataHelper.getInstance(this).getQuestionList(Arrays.stream(question_id_list).boxed().collect(Collectors.toList()));

		List<Question> exam_list = new ArrayList<>();
		for (int i = 0 ; i < questionList.size(); i++) {

			Question question = questionList.get(i);
			exam_list.add(question);

		}
		((TextView)findViewById(R.id.title_text)).setText(
				String.format("検索結果(%d/%d件)", questionList.size(), questionList.size()) );

		// 選択モデルリスト生成
		List<SelectableGridItem<Question>> objList = new ArrayList<>();
		for (Question item:exam_list) {
			// Every row starts selected, matching the full id set that ExamListAdapter seeds in
			// its constructor.
			objList.add(new SelectableGridItem<>(item, true));

		}

		// アダプタ生成
		ExamListAdapter examListAdapter = new ExamListAdapter(this, objList, ((TextView)findViewById(R.id.title_text)));

		// リスト表示
		ListView listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(examListAdapter);

	}

	/**
	 * クリック処理
     */
	public void onButtonClick(View v) {
		if(v.getTag().equals("back")) {
			finish();
		} else if(v.getTag().equals("start")) {
			startActivity();
		}

	}

	/**
	 * Collects, in list order, the ids of rows whose isSelected flag is set (the checkboxes keep
	 * those flags current) and launches the study screen with them.
	 */
	void startActivity() {

		// 選択中の問題idを取得
		ListView listView = (ListView) findViewById(R.id.listview);
		// The array is sized for the worst case where every row is selected, then trimmed to
		// selected_count after the loop.
		int[] selected_id_list = new int[listView.getCount()];
		int selected_count = 0;
		for(int i = 0; i < listView.getCount(); i++) {
			SelectableGridItem<Question> selectableListItem = (SelectableGridItem<Question>) listView.getItemAtPosition(i);
			if(selectableListItem.isSelected) {
				// 選択中
				selected_id_list[selected_count++] = selectableListItem.getObject().id;
			}
		}

		// With nothing ticked, the user gets a notice and no study screen opens.
		if(selected_count < 1) {
			// 選択中の項目がなかった
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle("")
					.setMessage("選択されている問題がありません")
					.setPositiveButton("OK", null)
					.show();
			return;
		}

		selected_id_list = Arrays.copyOf(selected_id_list, selected_count );

		// プリファレンスからモデル取得
		SharedPreferences pref = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
		String json = pref.getString("wordSearchState", "");
		Gson gson = new Gson();
		WordSearchState wordSearchState = gson.fromJson(json, WordSearchState.class);

		// ランダマイズ
		if(wordSearchState.order_randomize) {
			// order_randomize shuffles the question order through Util.randomize, while
			// option_randomize is only forwarded as an extra.
			selected_id_list = Util.randomize(Arrays.copyOf(selected_id_list, selected_count));
		}

		// リストからアクティビティを生成
		Intent intent = new Intent(getApplicationContext(), StudyQuestionActivity.class);
		// The session is labelled as a keyword search with section id 0, and retActivity is passed
		// as "StudyWordsSearchActivity".
		intent.putExtra("chapter_name", "キーワード検索");
		intent.putExtra("section_id", 0);
		intent.putExtra("section_name", "キーワード検索");
		intent.putExtra("question_id_list", selected_id_list);
		intent.putExtra("option_randomize", wordSearchState.option_randomize);
		intent.putExtra("retActivity", "StudyWordsSearchActivity");
		startActivity(intent);

	}

	/**
	 * 再生成時対応
	 */
	@Override
	protected void onSaveInstanceState( Bundle outState) {
		// Stores the id list under the same key that onRestoreInstanceState reads back when the
		// activity is recreated.
		outState.putIntArray("SearchedlistActivity.question_id_list", question_id_list);

		// 親に処理させる
		super.onSaveInstanceState(outState);
	}

	/**
	 * 再生成時パラメータ処理
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// 親の復帰処理を行う
		super.onRestoreInstanceState(savedInstanceState);

		question_id_list = savedInstanceState.getIntArray("SearchedlistActivity.question_id_list");

	}

	/**
	 * エラーダイアログ表示
	 */
	void showErrorDialog(String title, String message) {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("OK", null)
				.show();
	}

	/**
	 * オプションメニュー
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu items are added; returning true just accepts the empty menu.
		return true;
	}

	/**
	 * 選択リスト用アダプタ
	 */
	class ExamListAdapter extends ArrayAdapter<SelectableGridItem<Question>> {

		Context context;
		/**
		 * Ids of ticked questions. It starts with every id, and only its size is read, to drive
		 * the counter text.
		 */
		ArrayList<Integer> selectedIds;
		// 選択数
		private TextView textCounter;

		// コンストラクタ
		public ExamListAdapter(Context context, List<SelectableGridItem<Question>> objects, TextView textCounter) {
			super(context, 0, objects);
			// デフォルトで選択
			this.context = context;
			this.selectedIds = new ArrayList<>();
			for (SelectableGridItem<Question> obj:objects) {
				this.selectedIds.add(obj.getObject().id);
			}
			this.textCounter = textCounter;
		}

		@SuppressLint("DefaultLocale")
		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			if (v == null) {
				// Layout指定
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				v = inflater.inflate(R.layout.list_search_item, null);
			}

			final SelectableGridItem<Question> item = getItem(position);
			final Question question = item.getObject();

			// タイトル
			String ApM = question.ampm_type == Question.AM ? "午前" : "午後";
			String level = "";
			for(int i = 3 ;i > 0 ; i--) {
				level = level + (i <= question.taxonomy ? "★" : "　");
			}
			String title = String.format("%d回(%d) %s%d問 [%s]\n%s %s",
											question.count, question.year, ApM, question.question_number, level,
											UtilString.get_technical_type_name(question.technical_type),
											question.chapter_name );
			Log.d("#view#", title);

			// サブキャプション処理
			SharedPreferences pref = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
			// The keywords are read again from preferences for every row that is drawn.
			String json = pref.getString("wordSearchState", "");
			Gson gson = new Gson();
			WordSearchState wordSearchState = gson.fromJson(json, WordSearchState.class);
			String[] searchWordsArrays = wordSearchState.keywords;
			// Find
			List<Integer> positions = new ArrayList<>();
			List<String> answers = Arrays.asList(question.question_text, question.option_text_1, question.option_text_2, question.option_text_3, question.option_text_4, question.option_text_5);
			boolean is_answer = false;
			String content = "";
			for(int i = 0; i < searchWordsArrays.length; i++) {
				// The lowercased keywords are written back into the array, so all later
				// comparisons here use lowercase.
				searchWordsArrays[i] = searchWordsArrays[i].toLowerCase(); // 大文字小文字無視で比較
			}
			// Fields are scanned in order: question text, then options 1 to 5. The scan stops at
			// the first field where any keyword occurs, after recording each keyword's first index
			// in it. is_answer is set when that field is an option.
			for (int i = 0; i < answers.size(); i++) {
				String lower_answer = answers.get(i).toLowerCase() ;
				// キーワード分カウント
				for (String keyword:searchWordsArrays) {
					int found_pos = lower_answer.indexOf(keyword);
					if (found_pos >= 0) {
						positions.add(found_pos);
						if(i > 0) {
							// 選択肢で一致
							is_answer = true;
						}
					}
				}
				// キーワードがあれば行として切り出す
				if(positions.size() > 0) {
					content = answers.get(i);
					break;
				}
			}
			// 最初に一致した位置
			Collections.sort(positions);
			// min_pos is the earliest match in that field; for example, keywords found at 12 and 5
			// give 5.
			int min_pos = positions.get(0);
			String answer = content;

			// 比較時はレベルを合わせる
			String priorKeyword = "";
			String lower_keyword ;
			String lower_answer = answer.toLowerCase() ;
			// priorKeyword is the first keyword, in settings order, that starts at min_pos, and
			// its length sets the red span. When two keywords start there, the one listed first
			// wins even if it is shorter.
			for(String keyword : searchWordsArrays) {
				lower_keyword = keyword.toLowerCase();
				if( lower_answer.length() >= min_pos+lower_keyword.length() && lower_keyword.equals( lower_answer.substring(min_pos, min_pos+lower_keyword.length())  )) {
					priorKeyword = keyword;
					break;
				}
			}
			// インデントフラグ　スクロール処理
			int maxpos = is_answer ? 20 : 40; // 選択肢の場合20文字前で

			// 改行の位置によってインデントに気を付ける
			if(answer.substring(answer.length()-1).indexOf("\n") >= 0 || min_pos > maxpos) {
				// Matches beyond 40 characters in question text, or 20 in an option, are pulled
				// forward. A question-text match at 50 becomes "…" plus the text from index 50,
				// with the highlight moved to index 1. The same cut happens when the field ends
				// with a line break.
				answer = "…" + answer.substring(min_pos);
				min_pos = 1; // "…"の直後
			}
			// 選択肢時の特殊マーク
			if(is_answer) {
				// The prefix shifts the highlight by its 4 characters, for example from 1 to 5
				// after a cut.
				answer = "選択肢：" + answer;
				min_pos += "選択肢：".length();
			}

			Spannable spanRange = new SpannableStringBuilder(answer);
			spanRange.setSpan(
					new ForegroundColorSpan(Color.RED),
					min_pos,
					min_pos + priorKeyword.length(),
					0
			);


			// チェックボックス
			CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
			// The listener is attached before setChecked so that on a recycled row, setChecked
			// updates this item's flag and the counter, rather than firing the listener left over
			// from the row's previous item.
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked) {
						if(!selectedIds.contains(question.id)) {
							selectedIds.add(question.id);
						}
					}
					else {
						// Removing via Integer.valueOf targets the id value rather than a list
						// index.
						selectedIds.remove(Integer.valueOf(question.id));
					}
					// 選択数表示
					textCounter.setText(String.format("検索結果(%d/%d件)", selectedIds.size(), getCount() ));
					item.isSelected = isChecked;
				}
			});
			cb.setChecked(item.isSelected);

			// タイトル表示
			TextView ti1 = (TextView) v.findViewById(R.id.title);
			ti1.setText(title);

			// An option match shows the question text plus the highlighted option snippet; a
			// question-text match shows only the highlighted snippet.
			if(is_answer) {
				TextView ti2 = (TextView) v.findViewById(R.id.text2);
				ti2.setText(question.question_text);
				TextView ti2s = (TextView) v.findViewById(R.id.text2sub);
				ti2s.setText(spanRange.subSequence(0, spanRange.length()));

				v.findViewById(R.id.text1).setVisibility(View.GONE);
				ti2.setVisibility(View.VISIBLE);
				ti2s.setVisibility(View.VISIBLE);
			} else {
				TextView ti = (TextView) v.findViewById(R.id.text1);
				ti.setText(spanRange.subSequence(0, spanRange.length()));
				ti.setVisibility(View.VISIBLE);
				v.findViewById(R.id.text2).setVisibility(View.GONE);
				v.findViewById(R.id.text2sub).setVisibility(View.GONE);
			}


			return v;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

	}

}
