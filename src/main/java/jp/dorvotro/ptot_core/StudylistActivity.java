/*
 * Study menu that lists chapters as groups and their sections as children of an expandable list,
 * each with question, answered and correct counts and a progress bar. onCreate reads chapters and
 * sections from MasterDataHelper and per-section progress from ProgressStatusDataHelper. It
 * flattens every row into a map of strings and sums section counts into chapter totals.
 * CustomExpandableListAdapter renders those maps, and a child click parses the stored strings back
 * into ints and opens StudyConditionActivity for that section.
 */
package jp.dorvotro.ptot_core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.zentara.kokunavi.model.Chapter;
import jp.zentara.kokunavi.model.MasterDataHelper;
import jp.zentara.kokunavi.model.Progress;
import jp.zentara.kokunavi.model.ProgressStatusDataHelper;
import jp.zentara.kokunavi.model.Question;
import jp.zentara.kokunavi.model.Section;

public class StudylistActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_termlist);

		// Each chapter yields one group map and one list of section maps at the same index; the
		// adapter relies on chapterListList and sectionListList staying in step.
		final ArrayList<Chapter> lvItems = MasterDataHelper.getInstance(this).getChapterNameArrayList();

		// 第１階層のListには Map を使う!
		List<Map<String, String>> chapterListList = new ArrayList<Map<String, String>>();
		// 第２階層のListには Map の List を使う!
		List<List<Map<String, String>>> sectionListList = new ArrayList<List<Map<String, String>>>();
		for (int i = 0; i < lvItems.size(); i++) {
			Chapter chapter_item = lvItems.get(i);
			int chapterId = chapter_item.chapter_id;
			Map<String, String> chapterMap = new HashMap<String, String>();
			chapterMap.put("ID", String.valueOf(chapterId));
			// The group name is prefixed with the type title: a situation-setting chapter named X
			// gives "状況設定 X". This prefixed text is also what is sent as chapter_name.
			chapterMap.put("NAME", getStudyListRowTitle(chapter_item.chapter_type) + " " + chapter_item.chapter_name);
			chapterMap.put("CHAPTER_TYPE", String.valueOf(chapter_item.chapter_type));

			List<Map<String, String>> sectionChildrenList = new ArrayList<Map<String, String>>();

			SparseArray<Section> sectionList = MasterDataHelper.getInstance(this).getSectionList(chapterId, chapter_item.chapter_type);
			// Progress is keyed by section ID, matching the keys of sectionList; when it is null,
			// every section counts as zero answered and zero correct.
			SparseArray<Progress> progressList = ProgressStatusDataHelper.getInstance(this).getProgressList("study_progress_status", chapter_item.chapter_type, chapterId);

			int totalQuestionCount = 0;
			int totalAnswerdCount = 0;
			int totalCorrectCount = 0;
			for (int j = 0; j < sectionList.size(); j++) {
				int key = sectionList.keyAt(j);
				Section section_item = sectionList.valueAt(j);
				// Sections without questions are left out of both the list and the chapter totals.
				if (section_item.question_count > 0) {
					Map<String, String> sectionMap = new HashMap<String, String>();
					int answerdCount = 0;
					int correctAnswerdCount = 0;
					if (progressList != null) {
						if (progressList.get(key) != null) {
							Progress progressItem = progressList.get(key);
							answerdCount = progressItem.answered_count;
							correctAnswerdCount = progressItem.correct_answered_count;
						}
					}

					sectionMap.put("ID", String.valueOf(key));
					sectionMap.put("CHAPTER_ID", String.valueOf(section_item.chapter_id));
					sectionMap.put("CHAPTER_TYPE", String.valueOf(section_item.chapter_type));
					sectionMap.put("NAME", section_item.section_name);
					sectionMap.put("QUESTION_COUNT", section_item.question_count + "");
					sectionMap.put("ANSWERD_COUNT", answerdCount + "");
					sectionMap.put("CORRECT_COUNT", correctAnswerdCount + "");
					String subtext = String.format("全%s問 / 解答%s問 / 正解%s問", section_item.question_count, answerdCount, correctAnswerdCount);
					sectionMap.put("SUB_TEXT", subtext);
					// A section is complete only when every question has been answered correctly:
					// 5 questions with 5 correct shows the icon, 5 with 4 does not.
					sectionMap.put("COMPLETED", section_item.question_count == correctAnswerdCount ? "1" : "0");

					sectionChildrenList.add(sectionMap);

					totalQuestionCount += section_item.question_count;
					totalAnswerdCount += answerdCount;
					totalCorrectCount += correctAnswerdCount;
				}
			}

			sectionListList.add(sectionChildrenList);

			// Totals cover only the listed sections: sections of 10 and 5 questions with 3 and 5
			// correct give 全15問 and 正解8問.
			chapterMap.put("QUESTION_COUNT", totalQuestionCount + "");
			chapterMap.put("ANSWERD_COUNT", totalAnswerdCount + "");
			chapterMap.put("CORRECT_COUNT", totalCorrectCount + "");
			String subtext = String.format("全%s問 / 解答%s問 / 正解%s問", totalQuestionCount, totalAnswerdCount, totalCorrectCount);
			chapterMap.put("SUB_TEXT", subtext);
			chapterListList.add(chapterMap);
		}

		final CustomExpandableListAdapter eAdapter = new CustomExpandableListAdapter(this, chapterListList, sectionListList);
		ExpandableListView eListView = (ExpandableListView) findViewById(R.id.expandable_listview);
		eListView.setAdapter(eAdapter);
		eListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Returning false lets the list expand or collapse the group as usual.
				return false;
			}
		});
		eListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// 学習条件画面へ遷移
				ExpandableListAdapter eAdapter = parent.getExpandableListAdapter();

				@SuppressWarnings("unchecked")
				Map<String, String> mapGroup = (Map<String, String>) eAdapter.getGroup(groupPosition);
				@SuppressWarnings("unchecked")
				Map<String, String> mapchild = (Map<String, String>) eAdapter.getChild(groupPosition, childPosition);
				Intent intent = new Intent(getApplicationContext(), StudyConditionActivity.class);
				intent.putExtra("chapter_name", mapGroup.get("NAME"));
				// Numbers travel through the maps as strings and are parsed back here;
				// CHAPTER_TYPE is sent as technical_type.
				intent.putExtra("section_id", Integer.parseInt(mapchild.get("ID")));
				intent.putExtra("chapter_id", Integer.parseInt(mapchild.get("CHAPTER_ID")));
				intent.putExtra("technical_type", Integer.parseInt(mapchild.get("CHAPTER_TYPE")));
				intent.putExtra("section_name", mapchild.get("NAME"));
				startActivity(intent);
				return false;
			}
		});
	}

	/**
	 * Maps a chapter type to its list prefix: the required and common types share "必修一般",
	 * situation-setting gives "状況設定", and any other type gives "-".
	 */
	public static String getStudyListRowTitle(int type) {
		switch (type) {
		case Question.TECH_TYPE_NS_REQ:
		case Question.TECH_TYPE_NS_COM:
			return "必修一般";
		case Question.TECH_TYPE_NS_SITU:
			return "状況設定";
		}
		return "-";
	}

	/**
	 * Closes the screen whatever view was tapped.
	 */
	public void onButtonClick(View v) {
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items, so the options menu has no entries.
		return true;
	}

	/**
	 * Adapter over the prebuilt maps; group and child positions index groupData and childData
	 * directly, and positions double as IDs.
	 */
	class CustomExpandableListAdapter extends BaseExpandableListAdapter {

		Context context;
		// 大項目(章)用データ
		List<Map<String, String>> groupData;
		// 小項目(節)用データ
		List<List<Map<String, String>>> childData;

		public CustomExpandableListAdapter(Context context, List<Map<String, String>> groupData, List<List<Map<String, String>>> childData) {
			super();

			this.context = context;
			this.groupData = groupData;
			this.childData = childData;
		}

		// 子リストのアイテム
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return childData.get(groupPosition).get(childPosition);
		}

		// 子リストのアイテムID
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		// 子リストのビュー作成
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

			Map<String, String> data = childData.get(groupPosition).get(childPosition);
			// A new row is inflated on every call rather than reusing convertView.
			convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.list_item_item, null);

			TextView title = (TextView) convertView.findViewById(R.id.text1);
			title.setText(data.get("NAME"));

			TextView text = (TextView) convertView.findViewById(R.id.text2);
			String subtext = data.get("SUB_TEXT");
			text.setText(Util.colorCorrectText(context, subtext));

			Integer questionCount = Integer.valueOf(data.get("QUESTION_COUNT"));
			Integer correctCount = Integer.valueOf(data.get("CORRECT_COUNT"));

			ProgressBarView progessView = (ProgressBarView) convertView.findViewById(R.id.progess);
			progessView.colors = Util.getProgressColors(context);
			// Bar segments are correct and not-yet-correct counts against the section total: 10
			// questions with 3 correct gives [3, 7] and a total of 10.
			progessView.counts = new ArrayList(Arrays.asList(correctCount, questionCount - correctCount));
			progessView.total = questionCount;

			View iconView = convertView.findViewById(R.id.icon_image);
			// INVISIBLE rather than GONE keeps the row layout the same whether or not the icon
			// shows.
			iconView.setVisibility(data.get("COMPLETED").equals("1") ? View.VISIBLE : View.INVISIBLE);

			return convertView;
		}

		// 子リストの数
		@Override
		public int getChildrenCount(int groupPosition) {
			return childData.get(groupPosition).size();
		}

		// 親リストのアイテム
		@Override
		public Object getGroup(int groupPosition) {
			return groupData.get(groupPosition);
		}

		// 親リストの数
		@Override
		public int getGroupCount() {
			return groupData.size();
		}

		// 親リストのアイテムID
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		// 親リストのアイテムビュー作成
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

			convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.list_item_group, null);

			TextView text = (TextView) convertView.findViewById(R.id.text);
			text.setText(groupData.get(groupPosition).get("NAME"));

			TextView textView = (TextView) convertView.findViewById(R.id.text2);
			String subtext = groupData.get(groupPosition).get("SUB_TEXT");
			textView.setText(Util.colorCorrectText(context, subtext));

			// 状況設定問題と通常問題で色を変える
			int color = groupData.get(groupPosition).get("CHAPTER_TYPE").equals(Integer.toString(Question.TECH_TYPE_NS_SITU))
					? getResources().getColor(R.color.chapter_line_common) : getResources().getColor(R.color.chapter_line_noncommon);
			convertView.findViewById(R.id.v_line_view).setBackgroundColor(color);

			Map<String, String> data = groupData.get(groupPosition);
			Integer questionCount = Integer.valueOf(data.get("QUESTION_COUNT"));
			Integer correctCount = Integer.valueOf(data.get("CORRECT_COUNT"));

			ProgressBarView progessView = (ProgressBarView) convertView.findViewById(R.id.progess);
			progessView.colors = Util.getProgressColors(context);
			// Same split as the child rows, but using the chapter totals.
			progessView.counts = new ArrayList(Arrays.asList(correctCount, questionCount - correctCount));
			progessView.total = questionCount;

			return convertView;
		}

		// IDは安定している
		@Override
		public boolean hasStableIds() {
			// IDs are positions, which stay stable because the data lists are built once in
			// onCreate and never changed afterwards.
			return true;
		}

		// 子リストのアイテムはすべて選択可能
		@Override
		public boolean isChildSelectable(int arg0, int arg1) {
			return true;
		}
	}

}
