/*
 * Opens an SQLite master database that ships as an app asset and is copied byte for byte into the
 * app's database path, then answers queries on its question, chapter and master_version tables.
 * Callers share one helper from getInstance and use checkDataBaseExists, getVersion and
 * copyDataBaseFromAsset to make sure the file is present before querying, because onCreate and
 * onUpgrade build no tables. Search methods assemble a WHERE string and pass it to
 * getQuestionList, which returns question ids. Full rows are then loaded with getQuestion or
 * getQuestionList(ids), both mapped by fetchQuestionData. Queries catch and log exceptions and
 * return a default or partly filled result instead of rethrowing.
 */
package jp.zentara.kokunavi.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MasterDataHelper extends SQLiteOpenHelper {
    /**
     * Used both in the ESCAPE clause of the keyword LIKE and as the prefix added by
     * escapeSpCharsInLIKE, so the two always agree on one character.
     */
    static final String LIKE_ESCAPE_CHAR = "\\";
    /**
     * Created on the first getInstance call and kept for the process, so only the first caller's
     * Context is stored and later context arguments are ignored.
     */
    static MasterDataHelper instance;
    static final String DB_NAME = "master.db";
    /**
     * Raising this would make SQLiteOpenHelper call onUpgrade, which changes nothing in the copied
     * file.
     */
    static final int DB_VERSION = 1;

    Context context;

    public static MasterDataHelper getInstance(Context context){
        if(instance == null) {
            instance = new MasterDataHelper(context);
        }
        return instance;
    }

    private MasterDataHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * Left empty because schema and data come from copyDataBaseFromAsset; opening before a copy
     * yields a database with no tables, and queries then log the error and return their defaults.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Both the copy and the existence check go through this path, so they always refer to the same
     * master.db file.
     */
    String getDatabasePathWrap(){
        return context.getDatabasePath(MasterDataHelper.DB_NAME).getPath();
    }

    /**
     * Overwrites any existing master.db with the asset in 1024-byte chunks and returns the
     * resulting file size in bytes. An IOException from opening, reading or writing propagates to
     * the caller.
     */
    public long copyDataBaseFromAsset() throws IOException {
        InputStream is = context.getAssets().open(DB_NAME);
        String outFileName = getDatabasePathWrap();
        File f = new File(outFileName);
        // The databases directory may not exist before any database has been opened, and
        // FileOutputStream does not create missing directories.
        if (!f.getParentFile().exists()) {
            f.getParentFile().mkdirs();
        }
        Log.d("###", "DB copy start");
        OutputStream os = new FileOutputStream(outFileName);
        byte[] buff = new byte[1024];
        int size = 0;
        while ((size = is.read(buff)) > 0) os.write(buff, 0, size);
        os.flush();
        os.close();
        is.close();
        // Length is read after close, so it reflects the flushed file on disk.
        f = new File(outFileName);
        Log.d("###", outFileName + "=" + String.valueOf(f.length()));
        Log.d("###", "DB copy done");
        return f.length();
    }

    /**
     * Tests only that the file is present, not its contents or version.
     */
    public boolean checkDataBaseExists() {
        String databasePath = getDatabasePathWrap();
        File f = new File(databasePath);
        return f.exists();
    }

    /**
     * Reads columns by position 0 to 31, so it depends on SELECT * returning the question table's
     * columns in exactly this order; moving a column in the asset database would shift every later
     * field. Flag columns are true only when the stored value is 1. A null section_name becomes ""
     * so callers get a non-null string.
     */
    private Question fetchQuestionData(Cursor cursor) {
        Question question = new Question();
        question.id = cursor.getInt(0);
        question.count = cursor.getInt(1);
        question.year = cursor.getInt(2);
        question.technical_type = cursor.getInt(3);
        question.ampm_type = cursor.getInt(4);
        question.question_number = cursor.getInt(5);
        question.practical_type = cursor.getInt(6);
        question.taxonomy = cursor.getInt(7);
        question.chapter_id = cursor.getInt(8);
        question.section_id = cursor.getInt(9);
        question.chapter_name = cursor.getString(10);
        question.section_name = cursor.getString(11);
        question.has_image = cursor.getInt(12) == 1;
        question.holizonal_char = cursor.getInt(13) == 1;
        question.question_type = cursor.getInt(14);
        question.correct_number_1 = cursor.getInt(15);
        question.correct_number_2 = cursor.getInt(16);
        question.correct_number_3 = cursor.getInt(17);
        question.correct_number_4 = cursor.getInt(18);
        question.correct_number_5 = cursor.getInt(19);
        question.correct_count = cursor.getInt(20);
        question.randomize_type = cursor.getInt(21);
        question.question_text = cursor.getString(22);
        question.option_text_1 = cursor.getString(23);
        question.option_text_2 = cursor.getString(24);
        question.option_text_3 = cursor.getString(25);
        question.option_text_4 = cursor.getString(26);
        question.option_text_5 = cursor.getString(27);
        question.image_name = cursor.getString(28);
        question.exposition_text = cursor.getString(29);
        question.has_error = cursor.getInt(30) == 1;
        question.percentage = cursor.getInt(31);

        if(question.section_name == null) {
            question.section_name = "";
        }

        return question;
    }

    /**
     * Backslash must come first: "50%_" becomes "50\%\_". If it came last, the backslashes just
     * added would be doubled, giving "50\\%\\_", and the escaping would break.
     */
    static final String[] escapes = {"\\", "%", "_"};

    /**
     *　検索キーワードからPraparedStatementで使う?を含むSQL文を受け取り検索する
     */
    public int[] getQuestionListByKeywords(String[] words, String logicalop, List<Integer> years, List<Chapter> chapters, List<Integer> taxonomies) {
        //問題を検索
        String where = String.format( "question_type!=%d ", Question.QUESTION_TYPE_TF);
        // Padding with spaces lets String.join produce "a LIKE ... OR b LIKE ..." when logicalop
        // is "OR".
        logicalop = " " + logicalop + " ";
        // Concatenates the question text and all options into one string per row. option_text_5 is
        // turned into '' when NULL, because a NULL operand makes the whole || result NULL and LIKE
        // would then never match. The single ? is wrapped in % on both sides for a substring
        // match.
        final String like_str = "question_text||' '||option_text_1||' '||option_text_2||' '||option_text_3||' '||option_text_4||' '|| (CASE WHEN option_text_5 IS NULL THEN '' ELSE option_text_5 END) LIKE '%' || ? || '%' ESCAPE '" + LIKE_ESCAPE_CHAR + "'";
        // One identical LIKE clause per word, so the i-th placeholder is bound to the i-th entry
        // of escapedwords.
        String[] likes = new String[words.length];
        Arrays.fill(likes, like_str);
        where = where.concat(" AND " + String.format("( %s )", String.join(logicalop, likes)));

        //検索ワードにLIKE演算時にあるメタ文字をエスケープする
        String[] escapedwords = new String[words.length];
        // Escaping makes %, _ and backslash in user input match literally instead of acting as
        // LIKE wildcards.
        int i = 0;
        for (String word : words) {
            escapedwords[i] = escapeSpCharsInLIKE(word);
            i++;
        }

        //年度
        if(years.size() > 0) {
            where = where.concat(" AND " + String.format("year IN( %s )", TextUtils.join(",", years)));
        }

        //章節
        if(chapters.size() > 0){
            // Chapter ids are matched together with their chapter_type, which is compared against
            // the technical_type column. Example: (type 1, id 2), (1, 3), (2, 2) yields
            // "(technical_type=1 AND chapter_id IN( 2,3 )) OR (technical_type=2 AND chapter_id IN(
            // 2 ))". HashMap key order decides the order of the OR terms but not the result.
            Map<String,List<String>> chapters_grouped = new HashMap<String,List<String>>();
            for(Chapter ch: chapters) {
                String type = String.valueOf(ch.chapter_type);
                String chapter_id =  String.valueOf(ch.chapter_id);
                if (!chapters_grouped.containsKey(type)) {
                    chapters_grouped.put(type, new ArrayList<String>());
                }
                chapters_grouped.get(type).add(chapter_id);
            }
            String chapter_q = "";
            for(String type: chapters_grouped.keySet()){
                List<String> ids = chapters_grouped.get(type);
                if(chapter_q.length() > 0){
                    chapter_q = String.format("%s OR ", chapter_q);
                }
                chapter_q = chapter_q + String.format("(technical_type=%s AND chapter_id IN( %s ))", type, TextUtils.join(",", ids));
            }
            where = where.concat(String.format(" AND (%s)", chapter_q));
        }

        //実技知識
        if(taxonomies.size() > 0) {
            where = where.concat(" AND " + String.format("taxonomy IN( %s )", TextUtils.join(",", taxonomies)));
        }

        Log.d("####",where);
        // Only the keywords go through bind parameters; years, chapters and taxonomies are already
        // written into the WHERE text.
        return getQuestionList(where, escapedwords);
    }

    /**
     * Prefixes each LIKE metacharacter with LIKE_ESCAPE_CHAR, in the order given by escapes.
     */
    public String escapeSpCharsInLIKE(String word){
        for (String c : escapes) {
            word = word.replace(c, LIKE_ESCAPE_CHAR + c);
        }
        return word;
    }

    public int[] getQuestionList(int technical_type, int chapter_id, int section_id) {
        return getQuestionList(
                "technical_type=" + technical_type + " AND chapter_id=" + chapter_id + " AND section_id=" + section_id
        );
    }

    public int[] getQuestionList(int section_id) {
        return getQuestionList("section_id=" + section_id);
    }

    /**
     * The WHERE text is inserted verbatim. Column 0 is the question id, as in fetchQuestionData,
     * and ids come out ordered by year descending, then ampm_type, then question_number. Returns
     * null rather than an empty array when nothing matches or the query fails.
     */
    public int[] getQuestionList(String where) {
        int[] list = null;
        Cursor cursor = null;
        try {
            cursor = this.getReadableDatabase().rawQuery(
                    "SELECT * FROM question WHERE " + where + " ORDER BY year DESC, ampm_type, question_number",
                    null
            );
            if (cursor.getCount() > 0) {
                list = new int[cursor.getCount()];
                cursor.moveToFirst();
                int i = 0;
                while (!cursor.isAfterLast()) {
                    list[i] = cursor.getInt(0);
                    cursor.moveToNext();
                    i++;
                }
            }
        } catch (Exception e) {
            Log.e("###", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }
    /**
     * Same as the one-argument form, but params are bound to the ? placeholders in the WHERE text,
     * left to right.
     */
    public int[] getQuestionList(String where, String[] params) {
        int[] list = null;
        Cursor cursor = null;
        try {
            cursor = this.getReadableDatabase().rawQuery(
                    "SELECT * FROM question WHERE " + where + " ORDER BY year DESC, ampm_type, question_number",
                    params
            );
            if (cursor.getCount() > 0) {
                list = new int[cursor.getCount()];
                cursor.moveToFirst();
                int i = 0;
                while (!cursor.isAfterLast()) {
                    list[i] = cursor.getInt(0);
                    cursor.moveToNext();
                    i++;
                }
            }
        } catch (Exception e) {
            Log.e("###", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns 0 both for no matches and for a failed query, so callers cannot tell these apart.
     */
    public int getQuestionCount(String where) {
        int result = 0;
        Cursor cursor = null;
        try {
            cursor = this.getReadableDatabase().rawQuery(
                    "SELECT COUNT(*) FROM question WHERE " + where, null
            );
            if(cursor.getCount() > 0){
                cursor.moveToFirst();
                result = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e("###", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns null when no row has this id or the query fails.
     */
    public Question getQuestion(int id) {
        Question question = null;
        Cursor cursor = null;
        try {
            cursor = this.getReadableDatabase().rawQuery("SELECT * FROM question WHERE id=" + id, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                question = fetchQuestionData(cursor);
            }
        } catch (Exception e) {
            Log.e("###", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return question;
    }

    /**
     * Rows come back in year, ampm_type and question_number order, not in the order of ids. An id
     * with no row is simply absent, and the list is empty on failure.
     */
    public ArrayList<Question> getQuestionList(List<Integer> ids) {
        ArrayList<Question> list = new ArrayList<Question>();
        Cursor cursor = null;
        try {
            cursor = this.getReadableDatabase().rawQuery(
                    "SELECT * FROM question WHERE id IN(" + TextUtils.join(",", ids) + ") ORDER BY year DESC, ampm_type, question_number",
                    null
            );
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    list.add(fetchQuestionData(cursor));
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Log.e("###", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * The chapter table holds one row per section, so only the first row per chapter_id is kept.
     * Because rows are sorted by chapter_type first, an id present under types 1 and 2 keeps the
     * type 1 entry.
     */
    public SparseArray<Chapter> getChapterNameList() {
        SparseArray<Chapter> list = new SparseArray<Chapter>();
        Cursor cursor = null;
        try {
            cursor = this.getReadableDatabase().rawQuery(
                "SELECT chapter_id, chapter_name, chapter_type FROM chapter ORDER BY chapter_type, chapter_id ASC",
                null
            );
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Chapter ch = new Chapter(
                            cursor.getInt(0),
                            cursor.getString(1),
                            cursor.getInt(2)
                    );
                    if (list.get(ch.chapter_id) == null) {
                        list.append(ch.chapter_id, ch);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Log.e("###", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }


    /**
     * GROUP BY collapses the section rows so each (chapter_type, chapter_id) pair appears once.
     * Unlike getChapterNameList, the same chapter_id can appear under several types.
     */
    public ArrayList<Chapter> getChapterNameArrayList() {
        ArrayList<Chapter> list = new ArrayList<Chapter>();
        Cursor cursor = null;
        try {
            cursor = this.getReadableDatabase().rawQuery(
                    "SELECT chapter_id, chapter_name, chapter_type FROM chapter GROUP BY chapter_type, chapter_id ORDER BY chapter_type, chapter_id ASC",
                    null
            );
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Chapter ch = new Chapter(
                            cursor.getInt(0),
                            cursor.getString(1),
                            cursor.getInt(2)
                    );
                    list.add(ch);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Log.e("###", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * No count check is needed: on an empty cursor moveToFirst fails, isAfterLast is true, and the
     * loop does not run. Each Section uses the chapter_id argument, and only the first row per
     * section_id is kept.
     */
    public SparseArray<Section> getSectionList(int chapter_id, int chapter_type) {
        SparseArray<Section> list = new SparseArray<Section>();
        Cursor cursor = null;
        try {
            cursor = this.getReadableDatabase().rawQuery(
                    "SELECT chapter_id, chapter_name, " +
                            "section_id, section_name, " +
                            "chapter_type, question_count " +
                            "FROM chapter WHERE chapter_id="+ chapter_id + " AND chapter_type=" + chapter_type+ " " +
                            "ORDER BY section_id ASC",
                    null
            );
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String chapter_name = cursor.getString(cursor.getColumnIndex("chapter_name"));
                int section_id = cursor.getInt(cursor.getColumnIndex("section_id"));
                String section_name = cursor.getString(cursor.getColumnIndex("section_name"));
                int ct = cursor.getInt(cursor.getColumnIndex("chapter_type"));
                int question_count = cursor.getInt(cursor.getColumnIndex("question_count"));
                if (list.get(section_id) == null) {
                    list.put(section_id,
                            new Section(chapter_id, chapter_name, section_id, section_name, ct, question_count)
                    );
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.e("###", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns 0 when the question is missing, so 0 must not be a real section id for callers to
     * tell the cases apart.
     */
    public int getSectionId(int question_id){
        Question question = getQuestion(question_id);
        if(question != null) {
            return question.section_id;
        }else{
            return 0;
        }
    }


    /**
     * DISTINCT applies to the (year, count) pair, so a year stored with two different count values
     * gives two entries.
     */
    public List<QuestionYear> getYearList() {
        List<QuestionYear> list = new ArrayList<QuestionYear>();
        Cursor cursor = null;
            try {
                cursor = this.getReadableDatabase().rawQuery(
                        "SELECT DISTINCT year, count FROM question ORDER BY year DESC", null
                );
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        list.add(new QuestionYear(cursor.getInt(0), cursor.getInt(1)));
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                Log.e("###", e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        return list;
    }

    /**
     * The existence check comes first because getReadableDatabase would create an empty master.db.
     * checkDataBaseExists would then report true for a file that has no tables.
     */
    public int getVersion() {
        if(!checkDataBaseExists()){
            return -1;
        }
        int version = -1;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT version FROM master_version", null);
            // Stays -1 when master_version has no row or the query fails.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                version = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e("###", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Closes the shared connection; the helper reopens it on the next getReadableDatabase
        // call, which runs onOpen again.
        db.close();
        return version;
    }

    /**
     * Called on every open, including reopens after getVersion closes the database.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        // Write-Ahead-Loggingを無効にしてDBファイルを同期的に確定させて分割ファイルを作成させない
        db.disableWriteAheadLogging();
    }
}
