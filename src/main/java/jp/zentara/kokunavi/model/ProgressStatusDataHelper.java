/*
 * Keeps each question's answer progress in a local SQLite database with two tables of the same
 * shape, one for study and one for review. Each row is keyed by question id and holds the
 * question's classification, an answer status and a star flag. Callers share one helper through
 * getInstance. Writers fetch the classification from MasterDataHelper and write the whole row with
 * replace, first reading the current row so that a status change keeps the star and a star change
 * keeps the status. Readers turn rows into ProgressStatus objects keyed by question id, or sum
 * counts per section into Progress objects. Errors are logged and end in null, zero or empty
 * results.
 */
package jp.zentara.kokunavi.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import java.util.List;

import jp.dorvotro.ptot_core.Util;

public class ProgressStatusDataHelper extends SQLiteOpenHelper {
	static final String DB_NAME = "progress.db";
	static final int DB_VERSION = 1;
	
	/**
	 * These names are passed in as the table argument of most methods and are joined straight into
	 * the SQL text.
	 */
	public static final String TBL_STUDY  = "study_progress_status";
	public static final String TBL_REVIEW = "review_progress_status";
	
	/**
	 * Values of the status column. A question that has no row is treated as UNANSWERD. The
	 * progress counts take CORRECTED as correct, and either CORRECTED or UNCORRECTED as answered.
	 */
	public static final int UNANSWERD   = 0;
	public static final int CORRECTED   = 1;
	public static final int UNCORRECTED = 2;
	
	/**
	 * Created on the first getInstance call, with no synchronization. The context given to that
	 * first call is the one kept for all later database and master-data access.
	 */
	static ProgressStatusDataHelper instance;
	Context context;
	
	private ProgressStatusDataHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}
	
	public static ProgressStatusDataHelper getInstance(Context context) {
		if (instance == null) {
			instance = new ProgressStatusDataHelper(context);
		}
		return instance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("###", "UserDataHelper#onCreate()");
		// Both tables make question_id the primary key, so each replace() for a question
		// overwrites its single row instead of adding a second one.
		db.execSQL(
			"CREATE TABLE study_progress_status (" +
				"question_id INTEGER NOT NULL, " +
				"technical_type INTEGER NOT NULL, " +
				"chapter_id INTEGER NOT NULL, " +
				"section_id INTEGER, " +
				"taxonomy INTEGER NOT NULL, " +
				"status INTEGER, " +
				"star INTEGER, " +
				"PRIMARY KEY(question_id)" +
			")"
		);
		db.execSQL(
			"CREATE TABLE review_progress_status (" +
				"question_id INTEGER NOT NULL, " +
				"technical_type INTEGER NOT NULL, " +
				"chapter_id INTEGER NOT NULL, " +
				"section_id INTEGER, " +
				"taxonomy INTEGER NOT NULL, " +
				"status INTEGER, " +
				"star INTEGER, " +
				"PRIMARY KEY(question_id)" +
			")"
		);
	}
	/**
	 * Does nothing, so raising DB_VERSION would leave the existing tables and rows as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("###", "UserDataHelper#onUpgrade()");
	}
	
	public void deleteAllData(String table) {
		Log.d("###", "UserDataHelper#deleteAllData()" + table);
		// Removes every row but keeps the table, then closes the database handle that this helper
		// shares.
		SQLiteDatabase db = getInstance(context).getWritableDatabase();
		try {
			db.execSQL("DELETE FROM " + table);
		} catch(Exception e) {
			Log.e("###", e.toString());
		} finally {
			db.close();
		}
	}
	
	public void update() {
		Log.d("###", "UserDataHelper#update()");
		SQLiteDatabase db = getInstance(context).getWritableDatabase();
		try {
			String packageName = context.getPackageName();
			// For two fixed package names, moves fixed lists of question ids to a fixed
			// section_id. Each list is applied to both tables so their per-section counts stay the
			// same. The statements run one at a time with no transaction, so if one throws, the
			// rest are skipped and the earlier ones stay applied.
			if(packageName.equals("jp.dorvotro.takudrill_ot_app")) {
				db.execSQL("UPDATE study_progress_status set section_id=21 where question_id IN(300931,300958,300959,404592,404593,404594,404595,404596,404727,404728,404729,404730,404731,404732,404733,404734,404735,404736)");
				db.execSQL("UPDATE review_progress_status set section_id=21 where question_id IN(300931,300958,300959,404592,404593,404594,404595,404596,404727,404728,404729,404730,404731,404732,404733,404734,404735,404736)");
			}
			if(packageName.equals("jp.dorvotro.takudrill_jt_app")) {
				db.execSQL("UPDATE study_progress_status set section_id=102 where question_id IN(700481,801921,801922,801923,801924)");
				db.execSQL("UPDATE review_progress_status set section_id=102 where question_id IN(700481,801921,801922,801923,801924)");
				db.execSQL("UPDATE study_progress_status set section_id=113 where question_id IN(700682,802725,802726,802727,802728)");
				db.execSQL("UPDATE review_progress_status set section_id=113 where question_id IN(700682,802725,802726,802727,802728)");
				db.execSQL("UPDATE study_progress_status set section_id=107 where question_id IN(700433,801729,801730,801731,801732)");
				db.execSQL("UPDATE review_progress_status set section_id=107 where question_id IN(700433,801729,801730,801731,801732)");
				db.execSQL("UPDATE study_progress_status set section_id=101 where question_id IN(700220,800877,800878,800879,800880)");
				db.execSQL("UPDATE review_progress_status set section_id=101 where question_id IN(700220,800877,800878,800879,800880)");
			}
		} catch(Exception e) {
			Log.e("###", e.toString());
		} finally {
			db.close();
		}
	}
	
	// １件ぶんのフェッチ処理
	private ProgressStatus fetchProgressStatus(Cursor cursor) {
		// Reads the row at the cursor's current position, so the caller must position the cursor
		// first. Column indexes follow the CREATE TABLE order because callers query with SELECT *.
		// Returns null only when the cursor has no rows at all.
		if (cursor.getCount() > 0) {
			ProgressStatus progressStatus = new ProgressStatus();
			progressStatus.question_id   = cursor.getInt(0);
			progressStatus.technical_type = cursor.getInt(1);
			progressStatus.chapter_id    = cursor.getInt(2);
			progressStatus.section_id    = cursor.getInt(3);
			progressStatus.taxonomy      = cursor.getInt(4);
			progressStatus.status        = cursor.getInt(5);
			progressStatus.star          = cursor.getInt(6) != 0;
			return progressStatus;
		}
		
		return null;
	}
	
	// カーソル移動しながらのフェッチ処理
	private SparseArray<ProgressStatus> fetchProgressStatusAll(Cursor cursor) {
		// Returns null instead of an empty array when there are no rows, so callers have to check
		// for null. Rows are keyed by question_id, and the primary key means there are no
		// duplicate keys.
		if (cursor.getCount() > 0) {
			SparseArray<ProgressStatus> progressStatusList = new SparseArray<ProgressStatus>();
			cursor.moveToFirst();
			while(! cursor.isAfterLast()) {
				ProgressStatus progressStatus = fetchProgressStatus(cursor);
				progressStatusList.append(progressStatus.question_id, progressStatus);
				cursor.moveToNext();
			}
			return progressStatusList;
		}
		
		return null;
	}
	
	// 問題リストを指定して回答状況を取得
	public SparseArray<ProgressStatus> getProgressStatusList(String table_name, int[] question_ids) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			String query =
				"SELECT * FROM " + table_name + " WHERE question_id IN (" + Util.join_ids(question_ids) + ") " +
				"ORDER BY question_id ASC";
			cursor = db.rawQuery(query, null);
			return fetchProgressStatusAll(cursor);
		} catch(Exception e) {
			Log.e("###", e.toString());
		} finally {
			if(cursor != null) cursor.close();
		}
		return null;
	}
	
	// 問題IDを指定して回答状況を取得
	public ProgressStatus getProgressStatus(String table_name, int question_id) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			String query =
				"SELECT * FROM " + table_name + " WHERE question_id=" + question_id;
			cursor = db.rawQuery(query, null);
			// If there is no matching row, fetchProgressStatus sees a count of zero and returns
			// null, so null means "never recorded".
			cursor.moveToFirst();
			return fetchProgressStatus(cursor);
		} catch(Exception e) {
			Log.e("###", e.toString());
		} finally {
			if(cursor != null) cursor.close();
		}
		return null;
	}
	
	// 回答状況を登録する
	public void setProgressStatus(String tbl_name, int question_id, int status) {
		// The question must exist in master data, because its fields are read without a null
		// check. The star is read before writing because replace() rewrites the whole row and
		// would otherwise clear it.
		MasterDataHelper mdb = MasterDataHelper.getInstance(context);
		Question question = mdb.getQuestion(question_id);
		
		ContentValues cv = new ContentValues();
		cv.put("question_id"   , question_id);
		cv.put("technical_type", question.technical_type);
		cv.put("chapter_id"    , question.chapter_id);
		cv.put("section_id"    , question.section_id);
		cv.put("taxonomy"      , question.taxonomy);
		cv.put("status"        , status);
		cv.put("star"          , getAnswerStar(tbl_name, question_id) ? 1 : 0);
		
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.replace(tbl_name, null, cv);
		} catch(Exception e) {
			Log.e("###", e.toString());
		}
	}
	
	// 回答状況のスターフラグを切り替える
	public Boolean flipAnswerStar(String table_name, int question_id) {
		MasterDataHelper mdb = MasterDataHelper.getInstance(context);
		Question question = mdb.getQuestion(question_id);
		
		ProgressStatus progressStatus = getProgressStatus(table_name, question_id);
		int current_status = progressStatus != null ? progressStatus.status : UNANSWERD;
		int new_star = ((progressStatus == null || !progressStatus.star)) ? 1 : 0;
		
		ContentValues cv = new ContentValues();
		cv.put("question_id"   , question_id);
		cv.put("technical_type", question.technical_type);
		cv.put("chapter_id"    , question.chapter_id);
		cv.put("section_id"    , question.section_id);
		cv.put("taxonomy"      , question.taxonomy);
		cv.put("status"        , current_status);
		cv.put("star"          , new_star);
		
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.replace(table_name, null, cv);
		} catch(Exception e) {
			Log.e("###", e.toString());
		}
		
		return (new_star != 0);
	}
	
	// 回答状況のスターフラグを取得
	public boolean getAnswerStar(String table_name, int question_id) {
		ProgressStatus progressStatus = getProgressStatus(table_name, question_id);
		return (progressStatus != null) ? progressStatus.star : false;
	}
	
	// 回答状況のスターフラグを設定する
	public void setAnswerStar(String table_name, int question_id, boolean star) {
		MasterDataHelper mdb = MasterDataHelper.getInstance(context);
		Question question = mdb.getQuestion(question_id);
		
		ProgressStatus progressStatus = getProgressStatus(table_name, question_id);
		int current_status = progressStatus != null ? progressStatus.status : UNANSWERD;
		
		ContentValues cv = new ContentValues();
		cv.put("question_id"   , question_id);
		cv.put("technical_type", question.technical_type);
		cv.put("chapter_id"    , question.chapter_id);
		cv.put("section_id"    , question.section_id);
		cv.put("taxonomy"      , question.taxonomy);
		cv.put("status"        , current_status);
		cv.put("star"          , star ? 1 : 0);
		
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.replace(table_name, null, cv);
		} catch(Exception e) {
			Log.e("###", e.toString());
		}
	}
	
	// 回答状況の件数を取得
	public int getAnswerCount(String table_name, String query_where) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			String query =
				"SELECT COUNT(*) FROM " + table_name + " WHERE " + query_where;
			cursor = db.rawQuery(query, null);
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				return cursor.getInt(0);
			}
		} catch(Exception e) {
			Log.e("###", e.toString());
		} finally {
			if(cursor != null) cursor.close();
		}
		return 0;
	}
	
	// 問題リスト＋条件を指定して問題IDリストを取得
	public int[] getAnswerQuestionIdList(String table_name, int[] question_ids, String query_where) {
		// Adds a leading AND so the condition can follow the IN clause. For example, "status=1"
		// becomes "AND status=1", while "AND star=1" and an empty string are left unchanged.
		if(!query_where.isEmpty() && !query_where.trim().startsWith("AND")) query_where = "AND " + query_where;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			String query =
				"SELECT * FROM " + table_name + " WHERE question_id IN (" + Util.join_ids(question_ids) + ") " + query_where;
			cursor = db.rawQuery(query, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				SparseArray<ProgressStatus> array = fetchProgressStatusAll(cursor);
				// SparseArray keeps its keys in ascending order, so the returned ids are sorted by
				// question id whatever order the rows came in.
				int[] question_id_array = new int[array.size()];
				for (int i = 0; i < array.size(); i++) {
					question_id_array[i] = array.keyAt(i);
				}
				return question_id_array;
			}
		} catch(Exception e) {
			Log.e("###", e.toString());
		} finally {
			if(cursor != null) cursor.close();
		}
		// An empty array, not null, means either no matches or a failed query.
		return new int [0];
	}
	
	// 問題リスト＋回答状況を指定して問題IDリストを取得
	public int[] getAnswerQuestionIdList(String table_name, int[] question_ids, int status) {
		// For example, status 2 gives "status=2", which the overload below turns into "AND
		// status=2".
		String query_where = String.format("status=%d", status);
		return getAnswerQuestionIdList(table_name, question_ids, query_where);
	}
	
	// 技術区分＋分野を指定して、節ごとの進捗状況を取得
	public SparseArray<Progress> getProgressList(String table_name, int technical_type, int chapter_id) {
		SparseArray<Progress> progressList = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			String query =
				"SELECT section_id, status, count(question_id) FROM " + table_name + " " +
				"WHERE technical_type=" + technical_type + " AND chapter_id=" + chapter_id + " " +
				"GROUP BY section_id, status " +
				"ORDER BY section_id, status ASC";
			cursor = db.rawQuery(query, null);
			// Rows come sorted by section, so the loop adds rows into one Progress and stores it
			// when section_id changes, then stores the last one after the loop. For example, rows
			// (3,1,4),(3,2,2),(5,1,1) give section 3 with 4 correct and 6 answered, and section 5
			// with 1 correct and 1 answered. Returns null when there are no rows, and
			// total_question_count is not filled in.
			if (cursor.getCount() > 0) {
				progressList = new SparseArray<Progress>();
				cursor.moveToFirst();
				Progress progress = new Progress();
				progress.section_id = cursor.getInt(0);
				while(! cursor.isAfterLast()) {
					int section_id      = cursor.getInt(0);
					if (progress.section_id != section_id) {
						progressList.append(progress.section_id, progress);
						progress = new Progress();
						progress.section_id = section_id;
					}
					int status          = cursor.getInt(1);
					int question_count  = cursor.getInt(2);
					
					// A plain assignment is enough here because GROUP BY gives at most one row for
					// each section and status pair. The answered count, by contrast, adds up two
					// status rows.
					if (status == CORRECTED)        progress.correct_answered_count = question_count;
					if (status == CORRECTED || status == UNCORRECTED) progress.answered_count += question_count;
					
					cursor.moveToNext();
				}
				progressList.append(progress.section_id, progress);
			}
		} catch(Exception e) {
			Log.e("###", e.toString());
		} finally {
			if(cursor != null) cursor.close();
		}
		return progressList;
	}
	
	// 技術区分＋分野＋節を指定して、節ごとの進捗状況を取得
	public Progress getProgress(String table_name, int technical_type, int chapter_id, int section_id, List<Integer> scope_list) {
		Progress progress = new Progress();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			String query =
				"SELECT section_id, status, count(question_id) FROM " + table_name + " " +
				"WHERE technical_type=" + technical_type + " AND chapter_id=" + chapter_id + " AND section_id=" + section_id + " " +
				"GROUP BY section_id, status " +
				"ORDER BY section_id, status ASC";
			cursor = db.rawQuery(query, null);
			// Always returns a Progress object. If there are no rows, the counts stay at their
			// defaults and section_id is not set, because it is only assigned inside the loop.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while(! cursor.isAfterLast()) {
					progress.section_id = section_id;
					int status          = cursor.getInt(1);
					int question_count  = cursor.getInt(2);
					
					if (status == CORRECTED)        progress.correct_answered_count = question_count;
					if (status == CORRECTED || status == UNCORRECTED) progress.answered_count += question_count;
					
					cursor.moveToNext();
				}
			}
			MasterDataHelper mdb = MasterDataHelper.getInstance(context);
			// The total comes from master data rather than this table, so unanswered questions
			// with no row are still counted. Questions with question_type 2 are excluded.
			progress.total_question_count = mdb.getQuestionCount("technical_type=" + technical_type + " AND chapter_id=" + chapter_id + " AND section_id=" + section_id + " AND question_type!=2");
		} catch(Exception e) {
			Log.e("###", e.toString());
		} finally {
			if(cursor != null) cursor.close();
		}
		
		return progress;
	}
}
