/*
 * Holds a resource reference's name, type and auth, fixed by the constructor, plus a description
 * that starts null and is the only field settable later.
 */
package seldabex.servletexec;

public class ResourceRef {
  private String name = null;
  private String type = null;
  private String auth = null;
  private String description = null;

  public ResourceRef(String name, String type, String auth) {
    this.name = name;
    this.type = type;
    this.auth = auth;
  }

  public String getName() {  return name;  }

  public String getType() {  return type;  }

  public String getAuth() {  return auth;  }

  public String getDescription() {  return description;  }

  public void setDescription(String description) {
    this.description = description;
  }
}
