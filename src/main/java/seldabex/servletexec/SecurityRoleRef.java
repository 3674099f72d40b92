package seldabex.servletexec;

/**
 * Holds a description, role name and role link given at construction, description first; the
 * description may be null.
 */
public class SecurityRoleRef {
  private String description = null;
  private String roleName = null;
  private String roleLink = null;

  public SecurityRoleRef(String description, String roleName, String roleLink) {
    this.description = description;
    this.roleName = roleName;
    this.roleLink = roleLink;
  }

  public String getDescription() {  return description;  }

  /**
   * Returns the role link, not the role name.
   */
  public String getLink() {  return roleLink;  }
}
