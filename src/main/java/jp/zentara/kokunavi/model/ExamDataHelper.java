/*
 * Keeps delivered exams and their per-question state in a local SQLite database with two tables:
 * exams, and exam_questions keyed by (exam_id, question_id). One shared helper from getInstance
 * serves the reads and writes, and readers map cursor columns by position into Exam and
 * ExamQuestion, so the column order in onCreate must match the fetch methods. Most writes use
 * replace, which overwrites a row with the same key, while insertExams bulk-inserts inside one
 * transaction. updateExamQuestionStatus rewrites a question row and then calls updateExam, which
 * recounts that exam's answered and correct questions. Failures are mostly logged and swallowed,
 * giving null, empty or default results.
 */
package jp.zentara.kokunavi.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class ExamDataHelper extends SQLiteOpenHelper {
	/**
	 * Lazily created shared instance handed out by getInstance.
	 */
	static ExamDataHelper instance = null;

	final static String DB_NAME = "delivery.db";
	/**
	 * onUpgrade only logs, so raising this number alone leaves the tables of an existing database
	 * unchanged.
	 */
	final static int DB_VERSION = 1;
	
    /**
     * Kept so deleteAllData can look up the shared instance.
     */
    Context context = null;   

    private ExamDataHelper(Context con) {
        super(con, DB_NAME, null, DB_VERSION);
        context = con;
    }

    /**
     * The context given on the first call is kept for the life of the process; arguments to later
     * calls are ignored.
     */
    public static ExamDataHelper getInstance(Context context) {
		if(instance==null) {
			instance = new ExamDataHelper(context);
		}
    	return instance;
    }
	
    @Override
    public void onCreate(SQLiteDatabase db) {
    	Log.d("###","ExamDataHelper#onCreate()");
    	// fetchExam reads these columns by index in this order, 0 exam_id through 5
    	// delivery_datetime, which is stored as epoch milliseconds.
    	db.execSQL("CREATE TABLE exams (exam_id INTEGER PRIMARY KEY, exam_name TEXT, total_question_count INTEGER, answered_count INTEGER, correct_answered_count INTEGER," +
    			"delivery_datetime DATETIME)");
    	// The composite key lets replace overwrite one question of one exam; fetchExamQuestion
    	// reads columns 0 to 5 in this order.
    	db.execSQL("CREATE TABLE exam_questions (exam_id INTEGER, question_id INTEGER, question_number INTEGER, options_order TEXT, " +
    			"status INTEGER, answers TEXT, PRIMARY KEY(exam_id, question_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("###","ExamDataHelper#onUpgrade()");
    }

    /**
     * 試験関連のレコード全削除
     */
    public void deleteAllData() {
        Log.d("###","ExamDataHelper#deleteAllData()");
		// Closes the shared database after deleting; a later getReadableDatabase or
		// getWritableDatabase call on the helper opens it again.
		ExamDataHelper helper = ExamDataHelper.getInstance(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
	        // The two DELETEs run separately with no transaction, so an exception after the first
	        // is logged and leaves exam_questions untouched.
	        db.execSQL("DELETE FROM exams");
	        db.execSQL("DELETE FROM exam_questions");
	    } catch(Exception e) {
	    	Log.e("###",e.toString());
		} finally {
	    	db.close();
		}
    }

    /**
     * Reads the row at the cursor's current position, so callers must move the cursor first;
     * getCount only detects an empty result, which gives null.
     */
    private ExamQuestion fetchExamQuestion(Cursor cursor) {
    	if(cursor.getCount()>0) {
	    	ExamQuestion rec = new ExamQuestion();
	    	rec.exam_id = cursor.getInt(0);
	    	rec.question_id  = cursor.getInt(1);
	    	rec.question_number  = cursor.getInt(2);
	    	rec.options_order  = cursor.getString(3);
	    	rec.status  = cursor.getInt(4);
	    	rec.answers  = cursor.getString(5);
	    	return rec;
    	} else {
    		return null;
    	}
    }

    /**
     * Keyed by question_id, and SparseArray keeps keys sorted, so walking it with valueAt follows
     * ascending question_id, not the question_number order of the query. An empty result gives
     * null, not an empty array.
     */
    private SparseArray<ExamQuestion> fetchExamQuestionAll(Cursor cursor) {
    	if(cursor.getCount()>0) {
    		SparseArray<ExamQuestion> recs = new SparseArray<ExamQuestion>();
    		ExamQuestion rec = null;
    		cursor.moveToFirst();
    		while(!cursor.isAfterLast()) {
    			rec = fetchExamQuestion(cursor);
    			recs.append(rec.question_id, rec);
    			cursor.moveToNext();
    		}
    		return recs;
    	} else {
    		return null;
    	}
    }
    
    
    /**
     * 問題データ出題リスト取得
     * @param eid 試験ID
     * @return ExamQuestionの配列  問題A個
     */
    public SparseArray<ExamQuestion> getExamQuestionList(int eid) {
    	Cursor cursor = null;
    	try {
	        SQLiteDatabase db = getReadableDatabase();
	        // eid is bound as text; the INTEGER affinity of exam_id lets the comparison still
	        // match numerically.
	        cursor = db.rawQuery("SELECT * FROM exam_questions WHERE exam_id=? ORDER BY question_number ASC", new String[]{eid+""});
	        // Returns null both when the exam has no questions and when the query throws.
	        return fetchExamQuestionAll(cursor);
        } catch(Exception e) {
        	Log.e("###",e.toString());
    		return null;
        } finally {
            if(cursor != null) cursor.close();
        }
    }

    /**
     * 問題一覧取得
     * @param eid
     * @param cond 取得カテゴリ SQL文
     * @return 問題リスト example -> "AND exam_questions.status = 1"
     */
    public int[] getExamQuestionIdList(int eid, String cond) {
    	// Starts empty, so an empty array rather than null comes back when nothing matches or the
    	// query throws.
    	int[] ret = new int[0];
    	Cursor cursor = null;
    	// cond is spliced into the SQL text, not bound; an empty cond skips this and selects every
    	// question of the exam.
    	if(cond.length()>0) {
	    	// Prefixes AND when it is missing, so "status = 1" and "AND status = 1" build the same
	    	// query.
	    	if(!cond.trim().startsWith("AND")) {
	    		cond = "AND "+cond;
	    	}
    	}
    	try {
	        SQLiteDatabase db = getReadableDatabase();
	        cursor = db.rawQuery("SELECT * FROM exam_questions WHERE exam_id=? "+cond+" ORDER BY question_number ASC", new String[]{eid+""});
	        if(cursor.getCount()>0) {
	        	ret = new int[cursor.getCount()];
	        	int idx = 0;
	    		cursor.moveToFirst();
	    		while(!cursor.isAfterLast()) {
	    			// Column 1 is question_id, collected in question_number order; for the sample
	    			// exam 11 this gives 4100208, 4100207, 4100209, 4100017.
	    			ret[idx] = cursor.getInt(1);
	    			cursor.moveToNext();
	    			idx++;
	    		}
	        }
        } catch(Exception e) {
        	Log.e("###",e.toString());
        } finally {
            if(cursor != null) cursor.close();
        }
    	return ret;
    }
    

    /**
     * 問題データ取得
     * @param eid 試験ID
     * @param qid 問題ID
     * @return ExamQuestionクラス
     */
    public ExamQuestion getExamQuestion(int eid, int qid) {
    	Cursor cursor = null;
    	try {
	        SQLiteDatabase db = getReadableDatabase();
	        cursor = db.rawQuery("SELECT * FROM exam_questions WHERE exam_id=? AND question_id=?", new String[]{eid+"",qid+""});
	        // On an empty cursor this just fails to move, and fetchExamQuestion then returns null
	        // for the missing row.
	        cursor.moveToFirst();
	    	return fetchExamQuestion(cursor);
        } catch(Exception e) {
        	Log.e("###",e.toString());
    		return null;
        } finally {
            if(cursor != null) cursor.close();
        }
    }

    /**
     * 問題データ登録
     * @param eid 試験ID
     * @param qid 問題ID
     * @param question_number 問題番号
     * @param options_order 選択肢の並び順
     * @param status 問題ステータス
     * @param answers 解答
     */
    public void setExamQuestion(int eid, int qid, int question_number, String options_order, int status, String answers) {
        ContentValues values = new ContentValues();
        values.put("exam_id", eid);
        values.put("question_id", qid);
        values.put("question_number", question_number);
        values.put("options_order", options_order);
        values.put("answers", answers);
        values.put("status", status);
        
        try {
            SQLiteDatabase db = getWritableDatabase();  
            // replace removes any row with the same (exam_id, question_id) before inserting, so
            // this both adds and overwrites.
            db.replace("exam_questions", null, values);
        } catch(Exception e) {
        	Log.e("###",e.toString());
        }
    }

    /**
     * [内部利用専用]問題ステータス挿入 レコードが存在しない場合
     * @param db 呼び出し元からinsertAllするため
     * @param examQuestion
     */
    private void insertExamQuestion(SQLiteDatabase db, ExamQuestion examQuestion) {
        ContentValues values = new ContentValues();
        values.put("exam_id", examQuestion.exam_id);
        values.put("question_id", examQuestion.question_id);
        values.put("question_number", examQuestion.question_number);
        values.put("options_order", examQuestion.options_order);
        values.put("status", examQuestion.status);
        values.put("answers", examQuestion.answers);
        
        try {
            db.insert("exam_questions", null, values);
        } catch(Exception e) {
        	Log.e("###",e.toString());
		}
    }

    /**
     * 問題ステータス更新時のメソッド
     * @param eid 試験ID
     * @param qid 問題ID
     * @param status 問題ステータス
     * @param answers 解答
     */
    public void updateExamQuestionStatus(int eid, int qid, int status, String answers) {
    	// Requires an existing row: question_number and options_order are copied from it, and a
    	// null rec would throw in the next lines outside any try.
    	ExamQuestion rec = getExamQuestion(eid, qid); 
    	
        ContentValues values = new ContentValues();
        values.put("exam_id", rec.exam_id);
        values.put("question_id", rec.question_id);
        values.put("question_number", rec.question_number);
        values.put("options_order", rec.options_order);
        values.put("status", status);
        values.put("answers", answers);
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.replace("exam_questions", null, values);
        } catch(Exception e) {
        	Log.e("###",e.toString());
		}

        // Called after the row is written so that the recount sees the new status.
        updateExam(eid);
    }

    
    /**
     * 条件に合う問題数を返却
     * @param cond SQL文 example -> "status = 1"
     * @return 問題数
     */
    public int getExamQuestionCount(String cond) {
    	Cursor cursor = null;
    	int ret = 0;
    	try {
	        SQLiteDatabase db = getReadableDatabase();
	        cursor = db.rawQuery("SELECT COUNT(*) FROM exam_questions WHERE "+cond, null);
	        if(cursor.getCount()>0) {
	        	cursor.moveToFirst();
	        	ret = cursor.getInt(0);
	        }
        } catch(Exception e) {
        	Log.e("###",e.toString());
		} finally {
            if(cursor != null) cursor.close();
        }
    	return ret;
    }

    /**
     * Unlike fetchExamQuestion, this does not check for rows, so callers must check the count and
     * position the cursor first; column 5 is turned from milliseconds back into a Timestamp.
     */
    public Exam fetchExam(Cursor cursor) {
    	Exam rec = new Exam();
    	rec.exam_id = cursor.getInt(0);
    	rec.exam_name  = cursor.getString(1);
    	rec.total_question_count  = cursor.getInt(2);
    	rec.answered_count  = cursor.getInt(3);
    	rec.correct_answered_count  = cursor.getInt(4);
    	rec.delivery_datetime  = new Timestamp(cursor.getLong(5));
    	return rec;
    }
	
    /**
     * 試験データ取得
     * @param cond 取得条件 SQL文
     * @return 該当データ Arraylist<Exam>
     */
    public List<Exam> getExamList(String cond) {
    	// Prefixes WHERE when missing, so "exam_id=11" becomes "WHERE exam_id=11".
    	if(!cond.trim().startsWith("WHERE")) {
    		cond = "WHERE "+cond;
    	}
    	Cursor cursor = null;
    	ArrayList<Exam> recs = null;
    	try {
	        SQLiteDatabase db = getReadableDatabase();
	        // delivery_datetime sorts as stored milliseconds, newest first.
	        cursor = db.rawQuery("SELECT * FROM exams "+cond+" ORDER BY delivery_datetime DESC", null); //cond=""だと例外
	        if(cursor.getCount()>0) {
	        	recs = new ArrayList<Exam>();
		        cursor.moveToFirst();
		        while(!cursor.isAfterLast()) {
		            recs.add(fetchExam(cursor));
		            cursor.moveToNext();
		        }
	        }
        } catch(Exception e) {
        	Log.e("###",e.toString());
        } finally {
            if(cursor != null) cursor.close();
        }
        // null, not an empty list, when nothing matches or the query throws.
        return recs;
    }

    /**
     * 試験データ単体取得
     * @param eid 試験ID
     * @return 該当データ Exam
     */
    public Exam getExam(int eid) {
    	// Starts from an empty Exam, so a missing row yields exam_id 0 and a null
    	// delivery_datetime rather than null.
    	Exam ret = new Exam();
    	
    	Cursor cursor = null;
    	try {
	        SQLiteDatabase db = getReadableDatabase();
	        cursor = db.rawQuery("SELECT * FROM exams WHERE exam_id=? ", new String[]{eid+""});
	        if(cursor.getCount()>0) {
		        cursor.moveToFirst();
	            ret = fetchExam(cursor);
	        }
        } catch(Exception e) {
        	Log.e("###",e.toString());
        } finally {
            if(cursor != null) cursor.close();
        }
        return ret;
    }

    /**
     * 最新の試験データ取得
     * @return 最新試験データ Exam
     */
    public Exam getLatestExam() {
    	Exam ret = new Exam();
    	
    	Cursor cursor = null;
    	try {
	        SQLiteDatabase db = getReadableDatabase();
	        // Newest by delivery time; an empty table gives the same empty-Exam default as
	        // getExam.
	        cursor = db.rawQuery("SELECT * FROM exams ORDER BY delivery_datetime DESC LIMIT 1", null);
	        if(cursor.getCount()>0) {
		        cursor.moveToFirst();
	            ret = fetchExam(cursor);
	        }
        } catch(Exception e) {
        	Log.e("###",e.toString());
        } finally {
            if(cursor != null) cursor.close();
        }

        return ret;
    }

    /**
     * 試験データ登録
     * @param exam_id 試験ID
     * @param exam_name 試験名
     * @param total_question_count 問題数
     * @param answered_count 解答済み問題数
     * @param correct_answered_count 正解数
     * @param delivery_datetime 配信日時
     */
    public void setExam(int exam_id, String exam_name,int total_question_count,int answered_count,int correct_answered_count,Timestamp delivery_datetime) {
        ContentValues values = new ContentValues();
        values.put("exam_id", exam_id);
        values.put("exam_name", exam_name);
        values.put("total_question_count", total_question_count);
        values.put("answered_count", answered_count);
        values.put("correct_answered_count", correct_answered_count);
        // Stored as epoch milliseconds; delivery_datetime must not be null because getTime runs
        // outside the try.
        values.put("delivery_datetime", delivery_datetime.getTime());
        
        try {
            SQLiteDatabase db = getWritableDatabase();  
            db.replace("exams", null, values);
        } catch(Exception e) {
        	Log.e("###",e.toString());
		}
    }

    /**
     * [内部利用専用]試験データ挿入 レコードが存在しない場合
     * @param db 呼び出し元からinsertAllするため
     * @param rec
     */
    private void insertExam(SQLiteDatabase db, Exam rec) {
        ContentValues values = new ContentValues();
        values.put("exam_id", rec.exam_id);
        values.put("exam_name", rec.exam_name);
        values.put("total_question_count", rec.total_question_count);
        values.put("answered_count", rec.answered_count);
        values.put("correct_answered_count", rec.correct_answered_count);
        values.put("delivery_datetime", rec.delivery_datetime.getTime());
        try {
            db.insert("exams", null, values);
        } catch(Exception e) {
        	Log.e("###",e.toString());
		}
    }
    
    /**
     * 試験レコード更新
     * @param eid
     */
    public void updateExam(int eid) {
    	//不正解 正解を更新
    	SparseArray<ExamQuestion> examQuestions = getExamQuestionList(eid);
    	// Recounts from exam_questions instead of adjusting the stored counts; for example,
    	// statuses 1, 2, 0, 1 give correct 2 and answered 3, and status 0 counts as neither.
    	int correct = 0;
    	int incorrect = 0;
    	int answered = 0;
    	if(examQuestions!=null&&examQuestions.size()>0) {
	    	for(int i=0;i<examQuestions.size();i++) {
	    		if(examQuestions.valueAt(i).status==ExamQuestion.CORRECT) {
	    			correct++;
	    		} else if(examQuestions.valueAt(i).status==ExamQuestion.INCORRECT) {
	    			incorrect++;
	    		}
	    	}
    	}
    	answered = correct + incorrect;
    	
		// Name, total and delivery time come from the existing row; if there is none, getExam's
		// empty Exam has a null delivery_datetime, and getTime below then throws outside the try.
		Exam exam = getExam(eid);
        ContentValues values = new ContentValues();
        values.put("exam_id", exam.exam_id);
        values.put("exam_name", exam.exam_name);
        values.put("total_question_count", exam.total_question_count);
        values.put("answered_count", answered);
        values.put("correct_answered_count", correct);
        values.put("delivery_datetime", exam.delivery_datetime.getTime());
        try {
            SQLiteDatabase db = getWritableDatabase();
            // replace rewrites the whole exams row, which is why every column is supplied again.
            db.replace("exams", null, values);
        } catch(Exception e) {
        	Log.e("###",e.toString());
        }
    }
    
    
    /**
     * 試験データ挿入
     * @param exams
     * @param examQuestions
     */
    public void insertExams(ArrayList<Exam> exams, ArrayList<ExamQuestion> examQuestions) {
        // Everything goes in one transaction. insertExam and insertExamQuestion catch their own
        // insert errors, so a failed row is logged and the rest still commit.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
        	for(Exam exam : exams) {
        		insertExam(db, exam);
        	}
        	for(ExamQuestion examQuestion : examQuestions) {
        		insertExamQuestion(db, examQuestion);
        	}
            // Reached only if no exception escaped the loops; an escaped one, such as a null
            // delivery_datetime in insertExam, skips this, and endTransaction then rolls back
            // every row.
            db.setTransactionSuccessful();
        } catch(Exception e) {
        	Log.e("###",e.toString());
        } finally {
            db.endTransaction();
        }
    }
    
    
    //ダミー用
    public void setExamSample() {
    	// Writes exam 11 with four questions numbered 1 to 4, matching its total_question_count of
    	// 4; status 0 leaves each question unanswered.
    	setExam(11, "お試しテスト", 4, 0, 0, Timestamp.valueOf("2018-01-11 10:00:00.000000000"));
    	setExamQuestion(11, 4100208, 1, "1,2,3,4,5", 0, null);
    	setExamQuestion(11, 4100207, 2, "1,2,3,4,5", 0, null);
    	setExamQuestion(11, 4100209, 3, "4,3,2,1", 0, null);
    	setExamQuestion(11, 4100017, 4, "4,3,1,2", 0, null);
    }

}
