/*
 * Serializable holder of word-search filter selections: chosen taxonomy, year and chapter id
 * lists, plus two chapter ttype values.
 */
package jp.zentara.kokunavi.model;

import java.io.Serializable;

public class WordSearchSettingsState implements Serializable {

  private static final long serialVersionUID = 1L;

  public int[] selected_taxonomy_list;
  public int[] selected_year_list;
  public int[] selected_chapter1_id_list;
  public int[] selected_chapter2_id_list;
  public int chapter1_ttype;
  public int chapter2_ttype;

}
