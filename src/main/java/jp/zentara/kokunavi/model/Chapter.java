/*
 * Serializable holder of a chapter's id, name and type, filled through its constructor; the fields
 * stay public and can be changed afterwards.
 */
package jp.zentara.kokunavi.model;

import java.io.Serializable;

public class Chapter implements Serializable {
	private static final long serialVersionUID = 1L;

	public int chapter_id;
	public String chapter_name;
	public int chapter_type;
	
	
	public Chapter(int chapter_id, String chapter_name, int chapter_type) {
		this.chapter_id = chapter_id;
		this.chapter_name = chapter_name;
		this.chapter_type = chapter_type;
	}
	
}
