/*
 * Keeps one HTTP session's attributes, timestamps and cookie or URL-rewriting flags, and casts its
 * context to SEHttpSessionContext for the timeout, access ordering and removal. Attributes sit in
 * two transient tables split by whether the value is Serializable or Externalizable, so default
 * serialization writes neither table, and a deserialized session has null tables and context until
 * the setters supply them. Binding listeners hear of every put and removal. After invalidate, the
 * attribute methods, isNew and getMaxInactiveInterval throw IllegalStateException.
 */
package seldabex.servletexec;

import java.io.Externalizable;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

public final class SEHttpSession
  implements HttpSession,
             Serializable
{

  // transient means not serialized with the session
  private transient HttpSessionContext context    = null;

  // values that are not serializable
  private transient Hashtable          valuesUnSer = new Hashtable();

  // values that are serializable or externalizable
  private transient Hashtable          valuesSer   = new Hashtable();

  private String                       sessionId;
  private long                         creationTime;
  private long                         accessedTime;
  /**
   * While true, getLastAccessedTime reports -1; only setNewSession clears it.
   */
  private boolean                      newSession = true;
  private boolean                      cookieSupportDetermined = false;
  private boolean                      usingCookies = false;
  private boolean                      usingURL = false;
  /**
   * Held in seconds, unlike the context's invalidation time in milliseconds.
   */
  private int                          maxInactive;
  /**
   * Set last in invalidate; once true the guarded methods throw IllegalStateException.
   */
  private boolean                      invalidated=false;

  public boolean getInvalidated()
  {
    return invalidated;
  }

  /**
   * Returns the live table itself, so changes made through it send no binding events.
   */
  public Hashtable getValuesSer()
  {
    return valuesSer;
  }

  public void setContext(HttpSessionContext c)
  {
    context=c;
  }

  public void setValuesUnSer(Hashtable v)
  {
    valuesUnSer=v;
  }

  /**
   * Replaces a whole table with no binding events, which is how values come back after
   * deserialization since both tables are transient.
   */
  public void setValuesSer(Hashtable v)
  {
    valuesSer=v;
  }

  public void setNewSession(boolean b)
  {
    newSession=b;
  }

  public void setCookieSupportDetermined(boolean b)
  {
    cookieSupportDetermined=b;
  }

  public void setUsingCookies(boolean b)
  {
    usingCookies=b;
  }

  public void setUsingURL(boolean b)
  {
    usingURL=b;
  }

  /**
   * Also asks the context to reorder this session id, so context must be a non-null
   * SEHttpSessionContext.
   */
  public void setLastAccessedTime(long l)
  {
    accessedTime=l;
    ((SEHttpSessionContext)context).updateOrder(sessionId);
  }

  public SEHttpSession(HttpSessionContext originatingContext, String id)
  {
    creationTime=System.currentTimeMillis();
    accessedTime=creationTime;
    context=originatingContext;
    sessionId=id;
    // get maxInactive time in secs from the context's invalidation time in ms
    maxInactive=((SEHttpSessionContext)context).getInvalidationtime()/1000;
    // if cookies not enabled, we already know what to do.
    if (!((SEHttpSessionContext)context).getCookiesEnabled())
    {
      cookieSupportDetermined=true;
      if (((SEHttpSessionContext)context).getUrlrewriting())
      {
        usingURL=true;
      }
    }
  }

  public String getId()
  {
    return(sessionId);
  }

  public HttpSessionContext getSessionContext()
  {
    return(context);
  }

  public SEHttpSessionContext getSESessionContext()
  {
    return((SEHttpSessionContext)context);
  }

  public long getCreationTime()
  {
    return(creationTime);
  }

  public long getLastAccessedTime()
  {
    // Stays -1 until setNewSession(false), even though accessedTime already holds the creation
    // time.
    if(newSession) return (-1);
    else return(accessedTime);
  }

  /**
   * Values are removed before invalidated is set, because removeValue throws once it is true; each
   * listener gets valueUnbound on the way.
   */
  public void invalidate()
  {
    removeValuesSer();
    removeValuesUnser();
    // remove it from the context
    ((SEHttpSessionContext)context).removeSession(sessionId);
    invalidated=true;
  }

  public void removeValuesSer()
  {
    Enumeration e=valuesSer.keys();
    while (e.hasMoreElements()) removeValue((String)e.nextElement());
  }

  public void removeValuesUnser()
  {
    Enumeration e=valuesUnSer.keys();
    while (e.hasMoreElements()) removeValue((String)e.nextElement());
  }

  public void setAttribute(String name, Object value)
  {
    putValue(name,value);
  }

  public Object getAttribute(String name)
  {
    return(getValue(name));
  }

  public void removeAttribute(String name)
  {
    removeValue(name);
  }

  public Enumeration getAttributeNames()
  {
    // Serializable names come first, then the rest; an empty session gives an empty enumeration,
    // whereas getValueNames gives null.
    if(invalidated) throw new IllegalStateException("the session has been invalidated");

    // Construct a Vector with all the names and from that an
    //   and Enumeration to return.
    if(valuesSer.size() == 0 && valuesUnSer.size() == 0)
    {
      java.util.Vector t = new java.util.Vector();
      return(t.elements());
    }
    java.util.Vector names = new java.util.Vector(valuesSer.size() +
                                                  valuesUnSer.size());
    Enumeration e=valuesSer.keys();
    while(e.hasMoreElements())
    {
      names.addElement(e.nextElement());
    }
    e=valuesUnSer.keys();
    while(e.hasMoreElements())
    {
      names.addElement(e.nextElement());
    }
    return(names.elements());
  }

  public void putValue(String name, Object value)
  {
    if(invalidated) throw new IllegalStateException("the session has been invalidated");
    // have to remove it first, or replace doesn't signal removal or insert
    removeValue(name);
    // A null value therefore acts as a plain removal.
    if (value == null) return;
    // add to right table
    if ((value instanceof Serializable) ||
        (value instanceof Externalizable))
      valuesSer.put(name,value);
    else
      valuesUnSer.put(name,value);
    // tell objects new binding comes and goes
    if(value instanceof HttpSessionBindingListener)
    {
      HttpSessionBindingEvent e=new HttpSessionBindingEvent(this,name);
      ((HttpSessionBindingListener)value).valueBound(e);
    }
  }

  public Object getValue(String name)
  {
    if(invalidated) throw new IllegalStateException("the session has been invalidated");

    // A name is in at most one table, since putValue clears it from both before adding, so this
    // order does not hide a value.
    Object value = valuesSer.get(name);
    if(value != null) { return(value); }
    return(valuesUnSer.get(name));
  }

  public void removeValue(String name)
  {
    if(invalidated) throw new IllegalStateException("the session has been invalidated");
    // If the name is in neither table, value stays null and no event is sent.
    Object value=valuesSer.remove(name);
    if(value==null) {
     value=valuesUnSer.remove(name);
    }
    // tell objects new binding comes and goes
    if(value instanceof HttpSessionBindingListener)
    {
      HttpSessionBindingEvent e=new HttpSessionBindingEvent(this,name);
      ((HttpSessionBindingListener)value).valueUnbound(e);
    }
  }

  public String [] getValueNames()
  {
    if(invalidated) throw new IllegalStateException("the session has been invalidated");
    String [] names = null;
    if(valuesSer.size() == 0 && valuesUnSer.size() == 0)
    {    
      // Returns null, not an empty array, when both tables are empty.
      return(names);
    }

    names = new String[valuesSer.size() + valuesUnSer.size()];
    int i=0;
    Enumeration e=valuesSer.keys();
    while(e.hasMoreElements())
    {
      names[i++] = (String)e.nextElement();
    }
    e=valuesUnSer.keys();
    while(e.hasMoreElements())
    {
      names[i++] = (String)e.nextElement();
    }
    return(names);
  }

  public boolean isNew()
  {
    if(invalidated) throw new IllegalStateException("the session has been invalidated");
    return(newSession);
  }

  public boolean isCookieSupportDetermined()
  {
    return(cookieSupportDetermined);
  }

  public boolean isUsingCookies()
  {
    return(usingCookies);
  }

  public boolean isUsingUrlRewriting()
  {
    return(usingURL);
  }

  public int getMaxInactiveInterval() {
    if (invalidated)
      throw new IllegalStateException("the session has been invalidated");
    else
      return(maxInactive);
  }

  /**
   * Not guarded by the invalidated check, and any int is stored unchecked.
   */
  public void setMaxInactiveInterval(int interval) {
    maxInactive=interval;
  }
}
