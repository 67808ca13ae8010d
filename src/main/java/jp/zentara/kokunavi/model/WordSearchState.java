/*
 * Serializable snapshot of a word search: keywords, an is_and flag, a condition index and two
 * randomize flags, all set through the constructor.
 */
package jp.zentara.kokunavi.model;

import java.io.Serializable;

public class WordSearchState implements Serializable {

  private static final long serialVersionUID = 1L;

  public String[] keywords;
  public boolean is_and;
  public int condition_index;
  public boolean option_randomize;
  public boolean order_randomize;

  /**
   * order_randomize comes before option_randomize in the parameters, the reverse of the field
   * order, so callers must pass them in this sequence.
   */
  public WordSearchState(String[] keywords,
                         boolean is_and,
                         int condition_index,
                         boolean order_randomize,
                         boolean option_randomize) {
    super();

    this.keywords = keywords;
    this.is_and = is_and;
    this.condition_index = condition_index;
    this.order_randomize = order_randomize;
    this.option_randomize = option_randomize;
  }
}
