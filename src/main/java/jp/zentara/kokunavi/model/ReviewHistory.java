/*
 * Serializable totals of questions, correct answers and time spent, each starting at zero.
 */
package jp.zentara.kokunavi.model;

import java.io.Serializable;

public class ReviewHistory implements Serializable {
	private static final long serialVersionUID = 1L;
	public long number_of_questions;
	public long number_of_correct_answers;
	public long total_time_spent;
}
