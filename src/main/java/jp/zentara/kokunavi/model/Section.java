/*
 * Serializable record of a section with its chapter id and name, a chapter type and a question
 * count, filled by the single constructor.
 */
package jp.zentara.kokunavi.model;

import java.io.Serializable;

/**
 * Section Model
 *
 */
public class Section implements Serializable {
	private static final long serialVersionUID = 1L;

	public int chapter_id;
	public String chapter_name;
	public int section_id;
	public String section_name;
	public int chapter_type;
	public int question_count;
  
	/**
	 * constructor
	 * 
	 */
	public Section(
			int ch_id, 
			String ch_name, 
			int id, 
			String name, 
			int type, 
			int qcount){
		// Arguments come chapter first, so callers must pass them in that order.
		section_id = id;
		section_name = name;
		chapter_id = ch_id;
		chapter_name = ch_name;
		chapter_type = type;
		question_count = qcount;
	}

}
