package jp.dorvotro.ptot_core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.zentara.kokunavi.model.Exam;
import jp.zentara.kokunavi.model.ExamDataHelper;
import jp.zentara.kokunavi.model.Progress;
import jp.zentara.kokunavi.model.UserDataHelper;

/**
 * Builds the rows of the review list off the UI thread. An exam is reviewable once all its
 * questions are answered, which is when it leaves the exam list. Each one gets its review progress
 * updated first; preExecute, postExecute and cancel run on the UI thread.
 */
public class UpdateProgressAsyncTask extends AsyncTask<Void, Void, List<Map<String, String>>> {

	public interface AsyncTaskCallback {
		void preExecute();
		void postExecute(String allCount, List<Map<String, String>> sectionDataList);
		void cancel();
	}

	/** Activity */
	protected Context m_Activity;
	/** コールバックメソッド */
	protected AsyncTaskCallback m_callback;

	public UpdateProgressAsyncTask(Context activity, AsyncTaskCallback callback) {
		m_Activity = activity;
		m_callback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// AsyncTask calls this on the UI thread before doInBackground starts.
		m_callback.preExecute();
	}

	@Override
	protected List<Map<String, String>> doInBackground(Void... params) {
		List<Map<String, String>> itemList = new ArrayList<Map<String, String>>();

		SharedPreferences setting = m_Activity.getSharedPreferences(m_Activity.getPackageName(), Context.MODE_PRIVATE);
		// By default, fully correct exams are listed.
		boolean is_show_achievement = setting.getBoolean("is_show_achievement", true);

		// The exam list shows "answered_count < total_question_count"; the rest are reviewable.
		List<Exam> exam_data = ExamDataHelper.getInstance(m_Activity).getExamList("answered_count >= total_question_count");
		// A null result gives an empty list, which onPostExecute reports as an empty count.
		if (exam_data == null) {
			return itemList;
		}

		UserDataHelper helper = UserDataHelper.getInstance(m_Activity);
		for (Exam exam : exam_data) {
			// The update must come before getProgress so that the counts read are current.
			helper.updateReviewProgress(exam.exam_id);
			Progress progress = helper.getProgress(exam.exam_id);
			// An exam with zero questions also counts as completed, since 0 equals 0.
			boolean completed = progress.total_question_count == progress.correct_answered_count;
			// Fully-correct exams are left out when the user hid them.
			if (completed && !is_show_achievement) {
				continue;
			}
			int star = helper.getAnswerStarCount(exam.exam_id);

			Map<String, String> item = new HashMap<String, String>();
			item.put("ID", String.valueOf(exam.exam_id));
			item.put("NAME", exam.exam_name);
			// A new formatter per row, in the default time zone, as SimpleDateFormat is not safe
			// to share across threads.
			item.put("DATE", new SimpleDateFormat("yyyy/MM/dd HH:mm").format(exam.delivery_datetime));
			item.put("SUB_TEXT", String.format("全%s問 / 解答%s問 / 正解%s問", progress.total_question_count, progress.answered_count, progress.correct_answered_count));
			item.put("COMPLETED", completed ? "1" : "0");
			item.put("STAR", String.valueOf(star));
			// STAR holds the number of starred questions, and POSTIT only says whether there is at
			// least one.
			item.put("POSTIT", star > 0 ? "1" : "0");
			item.put("QUESTION_COUNT", "" + progress.total_question_count);
			item.put("CORRECT_COUNT", "" + progress.correct_answered_count);
			itemList.add(item);
		}
		return itemList;
	}

	@Override
	protected void onPostExecute(List<Map<String, String>> itemList) {
		super.onPostExecute(itemList);
		// An empty count tells the list screen that nothing is reviewable.
		m_callback.postExecute(itemList.isEmpty() ? "" : String.valueOf(itemList.size()), itemList);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// After a cancel, AsyncTask calls this instead of onPostExecute, so the caller gets cancel
		// and never postExecute.
		m_callback.cancel();
	}
}
