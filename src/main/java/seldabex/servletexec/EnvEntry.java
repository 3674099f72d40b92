package seldabex.servletexec;

/**
 * Holds a name and type given at construction; the value and description are optional and may
 * stay null.
 */
public class EnvEntry {
  private String name = null;
  private String type = null;
  private String value = null;
  private String description = null;

  /**
   * Stored as given, with no null checks; value and description stay null until set.
   */
  public EnvEntry(String name, String type) {
    this.name = name;
    this.type = type;
  }

  public String getType() {  return type;  }

  public String getValue() {  return value;  }

  public String getDescription() {  return description;  }

  public void setValue(String value) {
    this.value = value;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
