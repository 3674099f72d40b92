package seldabex.servletexec;

/**
 * Holds a role name given at construction; the description is optional and may stay null.
 */
public class SecurityRole {
  private String roleName = null;
  private String description = null;

  /**
   * Stored as given, with no null check.
   */
  public SecurityRole(String roleName) {
    this.roleName = roleName;
  }

  public String getDescription() {  return description;  }

  public void setDescription(String description) {
    this.description = description;
  }
}
