/*
 * Pairs an integer id with its name; both fields are public and mutable.
 */
package app.masterdata;

public class IdNamePair {

  /**
   * Name ID.
   */
  public int id;

  /**
   * Name description.
   */
  public String name;

  public IdNamePair(int id, String name) {
    super();
    this.id = id;
    this.name = name;
  }

}
