/*
 * Collects the settings and tags gathered while a page is parsed: public fields hold the page
 * options with their defaults, while class and service tags are kept in two private lists. Each
 * list is read by index in insertion order.
 */
package seldabex.servletexec;

import java.util.Hashtable;
import java.util.Vector;

/**
 *
 *  This is the ParsedPage class.
 *
 */
public final class JSP10ParsedPage
{
	public 		String   lang=null;
	public 		String   extend=null;
	public 		Vector   imports=new Vector();
	public 		boolean  session=true;
	public 		int      buffer=8;
	public 		boolean  autoFlush=true;
	public 		boolean  isThreadSafe=true;
	public 		String   info=null;
	public 		boolean  isErrorPage=false;
	public 		String   errorPage=null;
	public 		String   contentType=null;
	public 		String   encoding=null;
	public 		boolean  encodingChanged=false;
	public 		Hashtable tagExtensions=new Hashtable();
	public 		Hashtable tagHandlers=new Hashtable();
	private 	Vector   classTags=new Vector();
	private 	Vector   serviceTags=new Vector();
	public 		Vector   beanIDs=new Vector();

   public JSP10ParsedPage()
   {
   }
   /**
    * Only tagExtensions is taken over, and by reference, so both pages share and modify the same
    * table; every other field keeps its default.
    */
   public JSP10ParsedPage(JSP10ParsedPage parsedPage)
   {
      tagExtensions=parsedPage.tagExtensions;
   }

   public int getClassTagSize()
   {
      return classTags.size();
   }
   public JSP10Tag getClassTag(int index)
   {
      // An index outside 0 to getClassTagSize()-1 throws ArrayIndexOutOfBoundsException.
      return (JSP10Tag)classTags.elementAt(index);
   }
   public void addClassTag(JSP10Tag tag)
   {
      classTags.addElement(tag);
   }

   public int getServiceTagSize()
   {
      return serviceTags.size();
   }
   public JSP10Tag getServiceTag(int index)
   {
      return (JSP10Tag)serviceTags.elementAt(index);
   }
   public void addServiceTag(JSP10Tag tag)
   {
      serviceTags.addElement(tag);
   }
}
