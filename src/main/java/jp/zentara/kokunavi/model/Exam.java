/*
 * Serializable row of the exams table as built by ExamDataHelper.fetchExam, carrying answer counts
 * and the delivery time as a Timestamp.
 */
package jp.zentara.kokunavi.model;

import java.io.Serializable;
import java.sql.Timestamp;

public class Exam implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public int exam_id;
	public String exam_name;
	public int total_question_count;
	public int answered_count; //解答済み問題数
	public int correct_answered_count; //正解数
	public Timestamp delivery_datetime;
	
}
