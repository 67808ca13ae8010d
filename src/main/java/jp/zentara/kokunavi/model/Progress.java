/*
 * Serializable per-section tally of total questions, answered questions and correctly answered
 * questions.
 */
package jp.zentara.kokunavi.model;

import java.io.Serializable;

public class Progress  implements Serializable {
    private static final long serialVersionUID = 1L;
    public int section_id; // セクションのID
    public int total_question_count; // セクションの解説数
    public int answered_count; //セクションの解説の回答数
    public int correct_answered_count; //セクションの解説の正解数
}
