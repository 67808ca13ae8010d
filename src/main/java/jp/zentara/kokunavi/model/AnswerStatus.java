/*
 * Serializable answer state for one question within a section, with a star flag and named
 * constants for status codes 1 and 2.
 */
package jp.zentara.kokunavi.model;

import java.io.Serializable;

public class AnswerStatus implements Serializable {
	private static final long serialVersionUID = 1L;

	public final static int CORRECT   = 1;
	public final static int INCORRECT = 2;

	public int section_id;
	public int question_id;
	public int status; //0: 未解答  1: 正解 2: 不解 
	public boolean star;

}
