package seldabex.servletexec;

/**
 * A name and value pair, such as one decoded request parameter. Both fields are public and may be
 * changed in place.
 */
public class NVPair {
  public String name;
  public String value;

  /**
   * Neither argument is checked; both may be null.
   */
  public NVPair(String name, String value) {
    this.name = name;
    this.value = value;
  }
}
