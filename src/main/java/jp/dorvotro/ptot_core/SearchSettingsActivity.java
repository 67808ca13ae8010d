/*
 * Lets the user choose which exam years, chapters (split across up to two chapter types) and
 * difficulty levels a keyword search covers, keeping the choice as JSON under the key
 * "wordSearchSettingsState" in the package-named shared preferences. onCreate loads that state and
 * turns it into four lists of selectable items, then binds each list to a grid through a
 * GridAdapter subclass. Taps flip an item's isSelected flag in place. saveSearchSettings reads
 * those flags back into the state and writes it out when the screen is left by the back button or
 * back key, or when its instance state is saved.
 */
package jp.dorvotro.ptot_core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.zentara.kokunavi.model.Chapter;
import jp.zentara.kokunavi.model.MasterDataHelper;
import jp.zentara.kokunavi.model.QuestionYear;
import jp.zentara.kokunavi.model.WordSearchSettingsState;

/**
 * Screen: キーワード検索設定
 */
public class SearchSettingsActivity extends Activity  {

 	// 保存用の状態
	WordSearchSettingsState wordSearchSettingsState;

	// Grid Model
	ArrayList<SelectableGridItem<Chapter>> gridChapterList1;
	/**
	 * Holds every chapter from the first change of chapter type onward. It stays empty when all
	 * chapters share one type, which hides the second grid and skips its save.
	 */
	ArrayList<SelectableGridItem<Chapter>> gridChapterList2;
	/**
	 * Difficulty values 1 to 3, shown through the labels in taxonomyList.
	 */
	ArrayList<SelectableGridItem<Integer>> gridTaxonomyList;
	ArrayList<SelectableGridItem<QuestionYear>> gridYearList;

	/**
	 * Labels indexed by the difficulty value itself, so IntegerListAdapter shows 1 as 易, 2 as 普
	 * and 3 as 難.
	 */
	List<String> taxonomyList = Arrays.asList("なし", "易", "普", "難");

	@Override
	protected void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// モデル生成
		SharedPreferences pref = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
		// An empty string means nothing was saved yet, so a fresh state is built. A null selection
		// list in that state makes every grid item start selected.
		String json = pref.getString("wordSearchSettingsState", "");
		Gson gson = new Gson();
		if(json.isEmpty()) {
			wordSearchSettingsState = new WordSearchSettingsState();
		} else {
			wordSearchSettingsState = gson.fromJson(json, WordSearchSettingsState.class);
		}
		// The item lists must exist before setView reads them. setView also needs the layout set
		// first so that findViewById can find the grid blocks.
		initSearchSettings();

		setContentView(R.layout.activity_searchsettings);

		setView();

	}

	/**
	 * クリックイベント
     */
	public void onButtonClick(View v) {
		// Only the view tagged "back" acts here, and it stores the selection before closing, just
		// as the back key does.
		if(v.getTag().equals("back")) {
			saveSearchSettings();
			finish();
		}
	}

	/**
	 * 戻るキーの押下動作
	 */
	@Override
	public void onBackPressed() {
			saveSearchSettings();
			finish();
	}

	/**
	 * 再生成時対応
	 */
	@Override
	protected void onSaveInstanceState( Bundle outState) {
		// Saving first copies the current grid flags into the state, so the JSON put into the
		// bundle matches what is on screen.
		saveSearchSettings();

		Gson gson = new Gson();
		outState.putString("wordSearchSettingsState", gson.toJson(wordSearchSettingsState));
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

		// パラメータ復帰
		Gson gson = new Gson();
		// Replaces the held state with the copy written by onSaveInstanceState.
		wordSearchSettingsState = gson.fromJson(savedInstanceState.getString("wordSearchSettingsState"), WordSearchSettingsState.class);

	}

	/**
	 * Builds the year, chapter and difficulty item lists from master data, marking each item
	 * selected when the saved state lists its year, id or value.
	 */
	void initSearchSettings() {

		// 検索条件指定(年度)
		List<QuestionYear> years = MasterDataHelper.getInstance(this).getYearList();
		gridYearList = new ArrayList<>();
		for (QuestionYear obj : years) {
			// A null list means no selection was ever saved, so every year starts selected. An
			// empty array, as saved when nothing was ticked, starts every year cleared.
			boolean result = (wordSearchSettingsState.selected_year_list == null || Util.array_has(wordSearchSettingsState.selected_year_list, obj.year) );
			SelectableGridItem<QuestionYear> item = new SelectableGridItem<>(obj, result);
			gridYearList.add(item);
		}

		// 科目、サブ科目
		List<Chapter> chapterList = MasterDataHelper.getInstance(this).getChapterNameArrayList();
		gridChapterList1 = new ArrayList<>();
		gridChapterList2 = new ArrayList<>();
		ArrayList<SelectableGridItem<Chapter>> gridChapterList = gridChapterList1; // 描画対象リスト　仕分けに使う
		int[] selected_id_list = wordSearchSettingsState.selected_chapter1_id_list; // 選択中項目リスト　仕分けに使う
		// Chapters go to the first list until chapter_type first changes. From then on, every
		// chapter goes to the second list and is checked against the second saved id list. For
		// types A, A, B, C, the first list gets both A chapters and the second gets B and C.
		int prev_chapter_type = chapterList.get(0).chapter_type;		// 仕分けに使う
		for(Chapter obj : chapterList) {
			// 仕分け
			if(prev_chapter_type != obj.chapter_type) {
				prev_chapter_type = obj.chapter_type;
				gridChapterList = gridChapterList2;
				selected_id_list = wordSearchSettingsState.selected_chapter2_id_list;
			}

			boolean result = (selected_id_list == null || Util.array_has(selected_id_list, obj.chapter_id) );
			gridChapterList.add(new SelectableGridItem<Chapter>(obj,result));
		}

		// 難易度
		gridTaxonomyList = new ArrayList<>();
		// This local list shadows the label field of the same name and holds the difficulty values
		// themselves, not labels.
		List<Integer> taxonomyList = Arrays.asList(1,2,3);
		for(Integer obj : taxonomyList) {
			boolean result = (wordSearchSettingsState.selected_taxonomy_list == null || Util.array_has(wordSearchSettingsState.selected_taxonomy_list, obj) );
			gridTaxonomyList.add(new SelectableGridItem<Integer>(obj,result));
		}

	}

	/**
	 * 現在の選択状況を画面状態モデルに保存しプリファレンスに保存する
	 */
	void saveSearchSettings() {

		// 選択データ仕分け用リスト
		ArrayList<Integer> resultYearList = new ArrayList<>();
		// Each save rebuilds the year, first chapter and difficulty lists from the isSelected
		// flags. After a first save those lists are arrays (possibly empty) rather than null, so a
		// later load ticks exactly these items.
		ArrayList<Integer> resultChapter1List = new ArrayList<>();
		ArrayList<Integer> resultChapter2List = new ArrayList<>();
		ArrayList<Integer> resultTaxonomyList = new ArrayList<>();

		// 選択データ仕分け
		for(SelectableGridItem<QuestionYear> item:gridYearList){
			if(item.isSelected) {
				resultYearList.add(item.getObject().year);
			}
		}
		// モデルに保存
		wordSearchSettingsState.selected_year_list = resultYearList.stream().mapToInt(x -> x).toArray();

		// 選択データ仕分け
		for(SelectableGridItem<Chapter> item:gridChapterList1){
			if(item.isSelected) {
				resultChapter1List.add(item.getObject().chapter_id);
			}
		}
		// モデルに保存
		wordSearchSettingsState.chapter1_ttype = gridChapterList1.get(0).getObject().chapter_type;
		wordSearchSettingsState.selected_chapter1_id_list = resultChapter1List.stream().mapToInt(x -> x).toArray();

		// With no second chapter type, the second type and id list are left as they were loaded.
		if(!gridChapterList2.isEmpty()) {
			// 選択データ仕分け
			for (SelectableGridItem<Chapter> item : gridChapterList2) {
				if (item.isSelected) {
					resultChapter2List.add(item.getObject().chapter_id);
				}
			}
			// モデルに保存
			wordSearchSettingsState.chapter2_ttype = gridChapterList2.get(0).getObject().chapter_type;
			wordSearchSettingsState.selected_chapter2_id_list = resultChapter2List.stream().mapToInt(x -> x).toArray();
		}

		// 選択データ仕分け
		for(SelectableGridItem<Integer> item:gridTaxonomyList){
			if(item.isSelected) {
				resultTaxonomyList.add(item.getObject());
			}
		}
		// モデルに保存
		wordSearchSettingsState.selected_taxonomy_list = resultTaxonomyList.stream().mapToInt(x -> x).toArray();

		// プリファレンスに保存
		Gson gson = new Gson();
		SharedPreferences pref = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("wordSearchSettingsState", gson.toJson(wordSearchSettingsState) );
		// apply writes to disk in the background, while the in-memory preferences already hold the
		// new JSON for the next read in this process.
		editor.apply();

	}

	/**
	 * グリッドへの行の流し込み処理
	 */
	void setView() {

		// 年次
		setGrid("年度", findViewById(R.id.grid_year), new YearListAdapter(this, gridYearList), getResources().getInteger(R.integer.grid_year_columns));

		// 科目1設定
		String ttype1_name = UtilString.get_technical_type_name(gridChapterList1.get(0).getObject().chapter_type);
		// An empty type name falls back to the generic heading 科目.
		setGrid(ttype1_name.isEmpty() ? "科目" : ttype1_name, findViewById(R.id.grid_chapter1), new ChapterListAdapter(this, gridChapterList1), getResources().getInteger(R.integer.grid_chapter1_columns));

		// 科目2設定
		if(!gridChapterList2.isEmpty()) {
			// The second grid only shows when initSearchSettings found a second chapter type.
			setGrid(UtilString.get_technical_type_name(gridChapterList2.get(0).getObject().chapter_type), findViewById(R.id.grid_chapter2), new ChapterListAdapter(this, gridChapterList2), getResources().getInteger(R.integer.grid_chapter2_columns));
		} else {
			// 科目2見せない
			findViewById(R.id.grid_chapter2).setVisibility(View.GONE);
		}

		// 難易度
		setGrid("難易度", findViewById(R.id.grid_taxonomy), new IntegerListAdapter(this, gridTaxonomyList), getResources().getInteger(R.integer.grid_taxonomy_columns));

	}

	/**
	 * Fills one grid block with its header text, expanded mode, the column count from resources,
	 * the adapter and a tap handler.
	 */
	void setGrid(String name, View gridLinearLayout, ArrayAdapter listAdapter, int numColumns) {

		// 見出し
		((TextView)gridLinearLayout.findViewById(R.id.header)).setText(name);

		// グリッド
		ExpandableHeightGridView gridView = gridLinearLayout.findViewById(R.id.gridview);
		gridView.setExpanded(true);
		gridView.setNumColumns(numColumns);
		gridView.setAdapter(listAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// タップ
				SelectableGridItem item = (SelectableGridItem) parent.getItemAtPosition(position);
				// Flips the flag on the shared item object, which saveSearchSettings later reads,
				// and repaints only this cell. GridAdapter.getView applies the same two drawables
				// from the flag whenever the cell is redrawn, so both places must stay in step.
				item.isSelected = !item.isSelected;

				if (item.isSelected) {
					Util.setBackground(view, getDrawableResource(R.drawable.bg_griditem_button_pressed));
				} else {
					Util.setBackground(view, getDrawableResource(R.drawable.bg_griditem_button_default));
				}
			}
		});
	}

	public Drawable getDrawableResource(int id) {
		return getDrawable(id);
	}

	/*
	 *  年度表示用アダプタ
	 */
	class YearListAdapter extends GridAdapter<QuestionYear> {

		// コンストラクタ
		public YearListAdapter(Context context, ArrayList obj_list) {
			super(context, obj_list);
		}

		@SuppressLint("DefaultLocale")
		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			view = super.getView(position, view, parent);

			SelectableGridItem<QuestionYear> item = (SelectableGridItem<QuestionYear>) getItem(position);

			TextView text_view = view.findViewById(R.id.item);
			// Shows the year value followed by 年.
			text_view.setText(String.format("%d年", item.getObject().year));

			return view;
		}
	}

	/*
	 *  科目表示用アダプタ
	 */
	class ChapterListAdapter extends GridAdapter<Chapter> {

		// コンストラクタ
		public ChapterListAdapter(Context context, ArrayList obj_list) {
			super(context, obj_list);
		}


		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			// Inflating the chapter layout before calling super means GridAdapter receives a
			// non-null view and keeps this layout instead of inflating grid_item.
			if (view == null) {
				// Layout指定
				view = getLayoutInflater().inflate(R.layout.grid_item_chapter, null);
			}
			view = super.getView(position, view, parent);

			SelectableGridItem<Chapter> item = (SelectableGridItem<Chapter>) getItem(position);

			TextView text_view = view.findViewById(R.id.item);
			text_view.setText(item.getObject().chapter_name);

			return view;
		}
	}

	class IntegerListAdapter extends GridAdapter<Integer> {

		// コンストラクタ
		public IntegerListAdapter(Context context, ArrayList obj_list) {
			super(context, obj_list);
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			view = super.getView(position, view, parent);

			SelectableGridItem<Integer> item = (SelectableGridItem<Integer>) getItem(position);

			TextView text_view = view.findViewById(R.id.item);
			// The difficulty value is used directly as the index into taxonomyList.
			text_view.setText(taxonomyList.get(item.getObject()));

			return view;
		}
	}

	/**
	 * 汎用グリッドアダプタ
     */
	class GridAdapter<T> extends ArrayAdapter<SelectableGridItem> implements Serializable {

		// コンストラクタ
		public GridAdapter(Context context, ArrayList<SelectableGridItem> obj_list) {
			// Resource id 0 goes unused because getView below inflates its own layout instead of
			// relying on ArrayAdapter's default.
			super(context, 0, obj_list);
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			// Recycled cells keep their old background, so the background is set from isSelected
			// every time, in both directions.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.grid_item, null);
			}

			SelectableGridItem item = getItem(position);

			if (item.isSelected) {
				Util.setBackground(view, getDrawableResource(R.drawable.bg_griditem_button_pressed));
			} else {
				Util.setBackground(view, getDrawableResource(R.drawable.bg_griditem_button_default));
			}
			return view;
		}

	}
	  
}
