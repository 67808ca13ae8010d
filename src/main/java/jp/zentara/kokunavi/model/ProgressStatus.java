/*
 * Serializable answer state for one question: correctness, star flag, and the section, chapter,
 * technical type and taxonomy it belongs to.
 */
package jp.zentara.kokunavi.model;

import java.io.Serializable;

public class ProgressStatus implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * CORRECT and INCORRECT are the only status values named here; any other value means
     * unanswered.
     */
    public static final int CORRECT = 1;
    public static final int INCORRECT = 2;

    public int question_id;
    public int section_id; // セクションのID
    public int status; // 回答の状態 1：正解 2：不正解 その他：未回答
    public boolean star; // 問題をスターを付けている場合にtrue
    public int chapter_id;
    public int technical_type;
    public int taxonomy;
}
