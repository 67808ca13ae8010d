/*
 * Stores a learner's per-question answer status and star flag, per-section progress totals and one
 * running review tally in a local SQLite database, user.db. Callers share one helper from
 * getInstance, and onCreate builds the three tables the first time the database is opened. Read
 * methods build SQL, walk a Cursor through the fetch helpers into AnswerStatus, Progress or
 * ReviewHistory objects, and return null, an empty value or zero when nothing matches or a query
 * throws. Writes use replace, so a row with the same primary key is overwritten whole. The
 * progress updates pull question lists from MasterDataHelper and ExamDataHelper and count the
 * matching answer_status rows.
 */
package jp.zentara.kokunavi.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import jp.dorvotro.ptot_core.Util;

public class UserDataHelper extends SQLiteOpenHelper {
  /**
   * Shared instance, created on the first getInstance call and never cleared in this class.
   */
  static UserDataHelper instance = null;
  /**
   * Context from the first getInstance call, reused later to reach MasterDataHelper and
   * ExamDataHelper and to reopen the database.
   */
  Context context = null;

  static final String DB_NAME = "user.db";
  static final int DB_VERSION = 1;
  public static final int ALL = 1;
  public static final int UNANSWERD = 1;
  public static final int UNCORRECTED = 2;
  public static final int CORRECTED = 3;
  public static final int STARD = 4;

  /*
   * Constructor for the singleton pattern.
   */
  private UserDataHelper(Context context) {
    super(context, DB_NAME, null, DB_VERSION);
    this.context = context;
  }

  /**
   * Only the context passed on the first call is stored; contexts passed on later calls are
   * ignored.
   */
  public static UserDataHelper getInstance(Context context) {
    if (instance == null) {
      instance = new UserDataHelper(context);
    }
    return instance;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    Log.d("###", "UserDataHelper#onCreate()");

    // One row per (question_id, section_id) pair, so a replace on the same pair overwrites both
    // the earlier status and the earlier star.
    String answer_status_table_sql = "" +
        "CREATE TABLE answer_status (" +
          "question_id INTEGER, " +
          "section_id INTEGER, " +
          "status INTEGER, " +
          "star INTEGER, " +
          "PRIMARY KEY(question_id, section_id)" +
        ")";

    String progress_table_sql = "" +
        "CREATE TABLE progress (" +
          "section_id INTEGER PRIMARY KEY, " +
          "total_question_count INTEGER, " +
          "answered_count INTEGER, " +
          "correct_answered_count INTEGER " +
        ")";
    // This class reads and writes only the row with id=1, which holds a single running tally.
    String review_history_table_sql = "" +
        "CREATE TABLE review_history (" +
          "id INTEGER PRIMARY KEY, " +
          "total_time_spent DOUB, " +
          "number_of_questions DOUB, " +
          "number_of_correct_answers DOUB " +
        ")";
    db.execSQL(answer_status_table_sql);
    db.execSQL(progress_table_sql);
    db.execSQL(review_history_table_sql);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.d("###", "UserDataHelper#onUpgrade()");

    // At schema version 1 there is nothing to migrate; raising DB_VERSION without filling this in
    // leaves existing tables unchanged.
    return;
  }

  /**
   * Clears answers and progress but leaves review_history alone; deleteReviewHistoryData clears
   * that table separately.
   */
  public void deleteAllData() {
    Log.d("###", "UserDataHelper#deleteAllData()");

    SQLiteDatabase user_db = UserDataHelper
        .getInstance(this.context)
        .getWritableDatabase();

    try {
      user_db.execSQL("DELETE FROM answer_status");
      user_db.execSQL("DELETE FROM progress");
      return;
    } catch (Exception e) {
      Log.e("###", e.toString());
      return;
    } finally {
      user_db.close();
    }
  }

  public void deleteReviewHistoryData() {
    Log.d("###", "UserDataHelper#deleteReviewHistoryData()");

    SQLiteDatabase user_db = UserDataHelper
        .getInstance(this.context)
        .getWritableDatabase();

    try {
      user_db.execSQL("DELETE FROM review_history");
      return;
    } catch (Exception e) {
      Log.e("###", e.toString());
      return;
    } finally {
      user_db.close();
    }
  }

  //=========================================================================
  // Answer status manipulation.
  //=========================================================================

  private AnswerStatus fetchAnswerStatus(Cursor cr) {
    // Reads whatever row the cursor points at, so the caller must position it first. It returns
    // null only when the whole result set is empty. Columns 0 to 3 follow the CREATE TABLE order
    // because callers use SELECT *, and any nonzero star value becomes true.
    if (cr.getCount() > 0) {
      AnswerStatus answer_status = new AnswerStatus();
      answer_status.question_id = cr.getInt(0);
      answer_status.section_id = cr.getInt(1);
      answer_status.status = cr.getInt(2);
      answer_status.star = (cr.getInt(3) != 0);

      return answer_status;
    } else {
      return null;
    }
  }

  /**
   * Keys each row by question_id. SparseArray.append keeps keys sorted even if rows arrive out of
   * order, so keyAt walks question ids in ascending order. Returns null rather than an empty array
   * when there are no rows.
   */
  private SparseArray<AnswerStatus> fetchAnswerStatusAll(Cursor cr) {
    if (cr.getCount() > 0) {
      SparseArray<AnswerStatus> answer_status_list =
          new SparseArray<AnswerStatus>();

      AnswerStatus answer_status;
      for (cr.moveToFirst(); !cr.isAfterLast(); cr.moveToNext()) {
        answer_status = fetchAnswerStatus(cr);
        answer_status_list.append(answer_status.question_id, answer_status);
      }

      return answer_status_list;
    } else {
      return null;
    }
  }

  /**
   * Only questions from question_id_list that already have a row in this section appear in the
   * result. Questions never answered or starred are absent. Returns null when nothing matches or
   * the query throws.
   */
  public SparseArray<AnswerStatus> getAnswerStatusList(int section_id,
                                                       int[] question_id_list) {
    SparseArray<AnswerStatus> answer_status_list = null;

    Cursor cr = null;

    try {
      SQLiteDatabase user_db = this.getReadableDatabase();
      String sql = "SELECT * FROM answer_status " +
          "WHERE section_id = " + section_id +
          " AND question_id IN (" + Util.join_ids(question_id_list) + ")" +
          " ORDER BY question_id ASC";
      // Util.join_ids output is placed inside IN (...).
      cr = user_db.rawQuery(sql, null);
      answer_status_list = fetchAnswerStatusAll(cr);
    } catch (Exception e) {
      Log.e("###", e.toString());
    } finally {
      if (cr != null) { cr.close(); }
    }

    return answer_status_list;
  }

  /**
   * Returns null when no row exists or the query throws. On an empty result moveToFirst fails, so
   * fetchAnswerStatus sees a count of 0 and returns null.
   */
  public AnswerStatus getAnswerStatus(int section_id, int question_id) {
    AnswerStatus answer_status = null;

    Cursor cr = null;
    String sql = "SELECT * FROM answer_status " +
        "WHERE section_id=" + section_id +
        " AND question_id=" + question_id;

    try {
      SQLiteDatabase user_db = this.getReadableDatabase();
      cr = user_db.rawQuery(sql, null);
      cr.moveToFirst();
      answer_status = fetchAnswerStatus(cr);
    } catch (Exception e) {
      Log.e("###", e.toString());
    } finally {
      if (cr != null) { cr.close(); }
    }

    return answer_status;
  }

  public void setAnswerStatus(int section_id, int question_id, int status) {
    ContentValues values = new ContentValues();
    values.put("question_id", question_id);
    values.put("section_id", section_id);
    values.put("status", status);
    // replace rewrites the whole row, so the existing star is read first; without this, recording
    // an answer would clear the star.
    values.put("star", (getAnswerStar(section_id, question_id)) ? 1 : 0);

    try {
      SQLiteDatabase user_db = this.getWritableDatabase();
      user_db.replace("answer_status", null, values);
      return;
    } catch (Exception e) {
      Log.e("###", e.toString());
      return;
    }
  }

  /**
   * Toggles the star and keeps the stored status, or uses status 0 when no row exists. Example:
   * with no row it writes status 0 and star 1 and returns true. A row with star true becomes star
   * 0, and the method returns false. The return value reflects the intended star even when the
   * write throws.
   */
  public Boolean flipAnswerStar(int section_id, int question_id) {
    AnswerStatus answer_status = getAnswerStatus(section_id, question_id);
    int status, star;
    status = (answer_status == null) ? 0 : answer_status.status;
    star = ((answer_status == null) || (!answer_status.star)) ? 1 : 0;

    ContentValues values = new ContentValues();
    values.put("question_id", question_id);
    values.put("section_id", section_id);
    values.put("status", status);
    values.put("star", star);

    try {
      SQLiteDatabase user_db = this.getWritableDatabase();
      user_db.replace("answer_status", null, values);
    } catch (Exception e) {
      Log.e("###", e.toString());
    }

    return (star != 0);
  }

  public boolean getAnswerStar(int section_id, int question_id) {
    AnswerStatus answer_status = getAnswerStatus(section_id, question_id);
    if (answer_status != null) {
      return (answer_status.star);
    } else {
      return false;
    }
  }

  /**
   * Keeps the stored status in the same way as flipAnswerStar but writes the given star value; a
   * new row gets status 0.
   */
  public void setAnswerStar(int section_id, int question_id, boolean star) {
    AnswerStatus answer_status = getAnswerStatus(section_id, question_id);
    int status = (answer_status == null) ? 0 : answer_status.status;

    ContentValues values = new ContentValues();
    values.put("question_id", question_id);
    values.put("section_id", section_id);
    values.put("status", status);
    values.put("star", (star) ? 1 : 0);

    try {
      SQLiteDatabase user_db = this.getWritableDatabase();
      user_db.replace("answer_status", null, values);
      return;
    } catch (Exception e) {
      Log.e("###", e.toString());
      return;
    }
  }

  /**
   * condition goes in verbatim after WHERE, so it must be a complete SQL expression, such as
   * "section_id=3 AND star = 1". Returns 0 when the query throws.
   */
  public int getAnswerCount(String condition) {
    int count = 0;

    String sql = "SELECT COUNT(*) FROM answer_status WHERE " + condition;
    Cursor cr = null;

    try {
      SQLiteDatabase user_db = this.getReadableDatabase();
      cr = user_db.rawQuery(sql, null);
      if (cr.getCount() > 0) {
        cr.moveToFirst();
        count = cr.getInt(0);
      }
    } catch (Exception e) {
      Log.e("###", e.toString());
    } finally {
      if (cr != null) { cr.close(); }
    }

    return count;
  }

  /**
   * Returns the ids, in ascending order, of questions in question_id_list that have a row in the
   * section and also meet status_condition. Returns an empty array when nothing matches or the
   * query throws.
   */
  public int[] getAnswerQuestionIdList(int section_id,
                                       int[] question_id_list,
                                       String status_condition) {
    int question_id[] = {};

    // Append "AND"
    if (!status_condition.trim().isEmpty() && !status_condition.trim().startsWith("AND")) {
      status_condition = "AND " + status_condition;
    }

    Cursor cr = null;

    try {
      String sql = "SELECT * FROM answer_status " +
          "WHERE section_id = " + section_id +
          " AND question_id IN (" + Util.join_ids(question_id_list) + ") " +
          status_condition;
      SQLiteDatabase user_db = this.getReadableDatabase();
      cr = user_db.rawQuery(sql, null);
      if (cr.getCount() > 0) {
        cr.moveToFirst();
        SparseArray<AnswerStatus> answer_status_list = fetchAnswerStatusAll(cr);
        question_id = new int[answer_status_list.size()];
        for (int i = 0; i < answer_status_list.size(); i++) {
          question_id[i] = answer_status_list.keyAt(i);
        }
      }
    } catch (Exception e) {
      Log.e("###", e.toString());
    } finally {
      if (cr != null) { cr.close(); }
    }

    return question_id;
  }

  /**
   * Counts starred rows in one section whatever their status.
   */
  public int getAnswerStarCount(int section_id) {
    int count = 0;

    String sql = "SELECT COUNT(*) FROM answer_status " +
        "WHERE section_id=" + section_id + " AND star = 1";
    Cursor cr = null;

    try {
      SQLiteDatabase user_db = this.getReadableDatabase();
      cr = user_db.rawQuery(sql, null);
      if (cr.getCount() > 0) {
        cr.moveToFirst();
        count = cr.getInt(0);
      }
    } catch (Exception e) {
      Log.e("###", e.toString());
    } finally {
      if (cr != null) { cr.close(); }
    }

    return count;
  }



  //=========================================================================
  // Progress manipulation.
  //=========================================================================

  public Progress fetchProgress(Cursor cr) {
    // Reads the current cursor row in CREATE TABLE column order, as produced by SELECT *.
    Progress progress = new Progress();
    progress.section_id = cr.getInt(0);
    progress.total_question_count = cr.getInt(1);
    progress.answered_count = cr.getInt(2);
    progress.correct_answered_count = cr.getInt(3);

    return progress;
  }

  /**
   * Keyed by section_id in ascending order; returns null when the table is empty or the query
   * throws.
   */
  public SparseArray<Progress> getProgressList() {
    SparseArray<Progress> progress_list = null;
    Cursor cr = null;
    String sql = "SELECT * FROM progress " +
        "ORDER BY section_id ASC";
    try {
      SQLiteDatabase user_db = this.getReadableDatabase();
      cr = user_db.rawQuery(sql, null);
      if (cr.getCount() > 0) {
        progress_list = new SparseArray<Progress>();
        Progress progress;
        for (cr.moveToFirst(); !cr.isAfterLast(); cr.moveToNext()) {
          progress = fetchProgress(cr);
          progress_list.append(progress.section_id, progress);
        }
      }
    } catch (Exception e) {
      Log.e("###", e.toString());
    } finally {
      if (cr != null) { cr.close(); }
    }

    return progress_list;
  }

  /**
   * Never returns null: when the section has no row, or the query throws, the caller gets a new
   * Progress with default field values.
   */
  public Progress getProgress(int section_id) {
    String sql = "SELECT * FROM progress WHERE section_id=?";
    Cursor cr = null;

    Progress progress = new Progress();

    try {
      SQLiteDatabase user_db = this.getReadableDatabase();
      cr = user_db.rawQuery(sql, new String[]{section_id + ""});
      if (cr.getCount() > 0) {
        cr.moveToFirst();
        progress = fetchProgress(cr);
      }
    } catch (Exception e) {
      Log.e("###", e.toString());
    } finally {
      if (cr != null) { cr.close(); }
    }

    return progress;
  }

  /**
   * Overwrites the section's whole row with the counts the caller supplies, without checking them
   * against answer_status.
   */
  public void setProgress(int section_id, int total_question_count, int answered_count, int correct_answered_count) {
    ContentValues values = new ContentValues();
    values.put("section_id", section_id);
    values.put("total_question_count", total_question_count);
    values.put("answered_count", answered_count);
    values.put("correct_answered_count", correct_answered_count);

    try {
      SQLiteDatabase user_db = this.getWritableDatabase();
      user_db.replace("progress", null, values);
      return;
    } catch (Exception e) {
      Log.e("###", e.toString());
      return;
    }
  }

  /**
   * Recomputes progress from stored rows. The total comes from MasterDataHelper's question count
   * for the section. Every answer_status row for the section's questions counts as answered
   * whatever its status, including rows created only by starring. A row counts as correct when its
   * status equals AnswerStatus.CORRECT. Example: rows with statuses CORRECT, INCORRECT and 0 give
   * answered 3 and correct 1.
   */
  public void updateProgress(int section_id) {
    int total_question_count = MasterDataHelper.getInstance(this.context).getQuestionCount("section_id=" + section_id);
    int answered_count = 0;
    int correct_answered_count = 0;
    SparseArray<AnswerStatus> answer_status_list = getAnswerStatusList(section_id, MasterDataHelper.getInstance(this.context).getQuestionList(section_id));

    if ((answer_status_list != null) && (answer_status_list.size() > 0)) {
      for (int i = 0; i < answer_status_list.size(); i++) {
        answered_count++;
        if (answer_status_list.valueAt(i).status == AnswerStatus.CORRECT) { correct_answered_count++; }
      }
    }

    ContentValues values = new ContentValues();
    values.put("section_id", section_id);
    values.put("total_question_count", total_question_count);
    values.put("answered_count", answered_count);
    values.put("correct_answered_count", correct_answered_count);

    try {
      SQLiteDatabase user_db = this.getWritableDatabase();
      user_db.replace("progress", null, values);
      return;
    } catch (Exception e) {
      Log.e("###", e.toString());
      return;
    }
  }

  /**
   * Uses the exam id as the section id for both answer_status and progress, and returns without
   * writing when the exam has no questions.
   */
  public void updateReviewProgress(int section_id) {
    int total_question_count = ExamDataHelper.getInstance(this.context).getExamQuestionCount("exam_id=" + section_id);
    if (total_question_count < 1) { return; }
    int[] exam_question_ids = ExamDataHelper.getInstance(this.context).getExamQuestionIdList(section_id, "");

    StringBuilder condition_string = new StringBuilder();
    // Builds a condition such as "id=5 OR id=9" from the exam's question ids to ask
    // MasterDataHelper for those questions.
    for (int i = 0; i < exam_question_ids.length; i++) {
      if (i > 0) { condition_string.append(" OR "); }
      condition_string.append("id=").append(exam_question_ids[i]);
    }

    SparseArray<AnswerStatus> answer_status_list = getAnswerStatusList(section_id,
        MasterDataHelper.getInstance(this.context).getQuestionList(condition_string.toString()));

    int answered_count = 0;
    int correct_answered_count = 0;

    // Unlike updateProgress, only rows with status CORRECT or INCORRECT count as answered.
    // Example: rows CORRECT, INCORRECT and one with another status give answered 2 and correct 1.
    if ((answer_status_list != null) && (answer_status_list.size() > 0)) {
      for (int i = 0; i < answer_status_list.size(); i++) {
        if (answer_status_list.valueAt(i).status == AnswerStatus.CORRECT) {
          correct_answered_count++;
          answered_count++;
        } else if (answer_status_list.valueAt(i).status == AnswerStatus.INCORRECT) {
          answered_count++;
        }
      }
    }

    ContentValues values = new ContentValues();
    values.put("section_id", section_id);
    values.put("total_question_count", total_question_count);
    values.put("answered_count", answered_count);
    values.put("correct_answered_count", correct_answered_count);

    try {
      SQLiteDatabase user_db = this.getWritableDatabase();
      user_db.replace("progress", null, values);
      return;
    } catch (Exception e) {
      Log.e("###", e.toString());
      return;
    }
  }

  //=========================================================================
  // ReviewHistory manipulation.
  //=========================================================================

  public ReviewHistory fetchReviewHistory(Cursor cr) {
    // Column 0 (id) is skipped, and the three totals are read as long.
    ReviewHistory review_history = new ReviewHistory();
    review_history.total_time_spent = cr.getLong(1);
    review_history.number_of_questions = cr.getLong(2);
    review_history.number_of_correct_answers = cr.getLong(3);
    return review_history;
  }

  /**
   * Returns null until setReviewHistory has written row id=1 for the first time.
   */
  public ReviewHistory getReviewHistory() {
    ReviewHistory review_history = null;
    Cursor cr = null;
    String sql = "SELECT * FROM review_history WHERE id=1";

    try {
      SQLiteDatabase user_db = this.getReadableDatabase();
      cr = user_db.rawQuery(sql, null);
      if (cr.getCount() > 0) {
        cr.moveToFirst();
        review_history = fetchReviewHistory(cr);
      }
    } catch (Exception e) {
      Log.e("###", e.toString());
    } finally {
      if (cr != null) { cr.close(); }
    }

    return review_history;
  }

  /**
   * Adds one question and the elapsed time to the stored totals by reading and then replacing row
   * id=1. Example: stored 120, 4, 3 plus a call with (30, true) gives 150, 5, 4.
   */
  public void setReviewHistory(long delta_time_spent, boolean is_current_answer_correct) {
    long total_time_spent = delta_time_spent;
    long number_of_questions = 1;
    long number_of_correct_answers = (is_current_answer_correct) ? 1 : 0;

    ReviewHistory review_history = getReviewHistory();
    if (review_history != null) {
      total_time_spent += review_history.total_time_spent;
      number_of_questions += review_history.number_of_questions;
      number_of_correct_answers += review_history.number_of_correct_answers;
    }

    ContentValues values = new ContentValues();
    values.put("id", 1);
    values.put("total_time_spent", total_time_spent);
    values.put("number_of_questions", number_of_questions);
    values.put("number_of_correct_answers", number_of_correct_answers);

    try {
      SQLiteDatabase user_db = this.getWritableDatabase();
      user_db.replace("review_history", null, values);
      return;
    } catch (Exception e) {
      Log.e("###", e.toString());
      return;
    }
  }
}
