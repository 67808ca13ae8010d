/*
 * Serializable row of the exam_questions table; status holds UNANSWERD, CORRECT or INCORRECT, and
 * ExamDataHelper.updateExam counts codes 1 and 2 to refresh the exam's totals.
 */
package jp.zentara.kokunavi.model;

import java.io.Serializable;

public class ExamQuestion implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public static final int CORRECT = 1;
	public static final int INCORRECT = 2;
	public static final int UNANSWERD = 0;
	
	public int exam_id;
	public int question_id;
	public int question_number;
	public String options_order;
	public String answers;
	public int status; //0: 未解答  1: 正解 2: 不解
	
}
