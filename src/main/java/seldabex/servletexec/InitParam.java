package seldabex.servletexec;

/**
 * Holds an init parameter's name, value and description given at construction; the description
 * may be null.
 */
public class InitParam {
  private String name = null;
  private String value = null;
  private String description = null;

  /**
   * No setters, so an InitParam never changes after construction.
   */
  public InitParam(String name, String value, String description) {
    this.name = name;
    this.value = value;
    this.description = description;
  }

  public String getName() {  return name;  }

  public String getValue() {  return value;  }

  public String getDescription() {  return description;  }
}
