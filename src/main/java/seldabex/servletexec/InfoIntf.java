/*
 * Declares what a servlet engine host supplies: folder, host and login settings; servlet tables as
 * Hashtables and Vectors, with destroy and class or archive file-name lookups; boolean permission
 * flags with readable and writable directory lists; an error-page hook; and tag libraries.
 * JIClassLoader receives one and passes it to SEClassLoader.
 */
package seldabex.servletexec;

import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public interface InfoIntf
{    
  public boolean isAppServlet();
  public Context getContext();
  public String getServletsFolder();
  public String getServerHost();
  public String getUsername();
  public String getPassword();
    
  public Vector getSuffixAliases();
  public Vector getSuffixServlets();
  public Hashtable getServlets();
  public void destroyServlet(Servlet servlet);
  public Hashtable getServletsUntrusted();
  public Hashtable getServletsLastMod();
  public Hashtable getServletsLock();
  public String GetClassFileName(String name);
  public String GetZipJarFileName(String parent, String child);
    
  public boolean getNetworkingListen();
  public boolean getNetworkingConnect();
  public boolean getExecute();
  public boolean getLink();
  public boolean getPropertiesRead();
  public boolean getPropertiesWrite();
  public boolean getClassloader();
  public boolean getSetFactory();
  public boolean getPrintJobAccess();
  public boolean getClipboardAccess();
  public Vector getReadDirs();
  public Vector getWriteDirs();
  public boolean ReturnErrorPage(String servletName, ServletRequest req, ServletResponse res);
      
  public Hashtable getTagLibs();
  public String getLocation();
}
