/*
 * Holds an answer id with its values; the array constructor sets multi, the single-value one does
 * not.
 */
package app.focus.events;

public class AnswerData {
  public final int id;
  public final String[] values;
  public boolean multi = false;

  public AnswerData(int id, String value) {
    this.id = id;
    values = new String[] { value };
  }

  public AnswerData(int id, String[] values) {
    this.id = id;
    this.values = values;
    multi = true;
  }
}
