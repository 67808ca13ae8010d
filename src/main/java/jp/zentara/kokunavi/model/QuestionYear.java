/*
 * Serializable pair of an exam year and a count, set by the constructor.
 */
package jp.zentara.kokunavi.model;

import java.io.Serializable;

public class QuestionYear implements Serializable {
	private static final long serialVersionUID = 1L;
	public int year;
	public int count;
	/**
	 * constructor
	 */
	public QuestionYear(int y, int c){
		year = y;
		count = c;
	}
}
