package seldabex.servletexec;

/**
 * Holds a name, type, home and remote given at construction; the link and description are
 * optional and may stay null.
 */
public class EjbRef {
  private String name = null;
  private String type = null;
  private String home = null;
  private String remote = null;
  private String link = null;
  private String description = null;

  /**
   * Stored as given, with no null checks; link and description can only be set later through their
   * setters.
   */
  public EjbRef(String name, String type, String home, String remote) {
    this.name = name;
    this.type = type;
    this.home = home;
    this.remote = remote;
  }

  public String getType() {  return type;  }

  public String getHome() {  return home;  }

  public String getRemote() {  return remote;  }

  public String getLink() {  return link;  }

  public String getDescription() {  return description;  }

  public void setLink(String link) {
    this.link = link;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
