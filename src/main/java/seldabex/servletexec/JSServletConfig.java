package seldabex.servletexec;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * JSServletConfig configures information about a Servlet. Such
 * information includes the Servlet's name, class name, and base
 * directory for storage or retrieval of the class files. This
 * class also provides other miscellaneous information.
 */
public final class JSServletConfig implements ServletConfig
{
   private ServletContext  context;
   private String          name;
   private String          cName;
   public  String          cBase;            // path to class files

   public boolean			ldAtInit;         // load the Servlet on initialization?

   public Vector            argNames;         // init arg names

   public Vector            argValues;        // init arg values

   /**
    * Only stored here; no method in this class reads it.
    */
   public Vector            argOps;

   /**
    * True only for the Hashtable constructor. It selects whether the init parameters come from
    * initArgs or from the argNames and argValues vectors.
    */
   private boolean			appServlet;

   // data specifically used for application servlets

   public Hashtable			initArgs;
   public int				loadOrder;

   public String			smallIcon;
   public String			largeIcon;
   public String			displayName;
   public String   			description;
   public String   			jspFile;

   public Hashtable			securityRoles;

   /**
    * Creates a config whose class name is the servlet name.
    */
   public JSServletConfig(ServletContext context, String servletName)
   {
      appServlet = false;

      this.context   = context;
      this.name      = servletName;
      this.cName     = servletName;
      this.ldAtInit  = false;       // never load at init
      this.argNames  = null;        // init params for this servlet
      this.argValues = null;
      this.argOps    = null;
   }

   /**
    * Creates a config with a class path, a load at init flag
    * ("yes" means true) and init arguments given as vectors.
    */
   public JSServletConfig( ServletContext context,
                           String         servletName,
                           String         servletClass,
                           String         classPath,
                           String         loadAtInit,
                           Vector         argNames,
                           Vector         argValues,
                           Vector         argOps
   )
   {
      appServlet = false;

      this.context = context;
      this.name = servletName;
      this.cName = servletClass;
      this.cBase = classPath;
      // Throws NullPointerException when loadAtInit is null; any value other than "yes", ignoring
      // case, means false.
      if (loadAtInit.equalsIgnoreCase("yes"))
         this.ldAtInit = true;
      else
          this.ldAtInit = false;
      this.argNames = argNames;
      this.argValues = argValues;
      this.argOps = argOps;
   }

   /**
    * Creates a config for an application servlet with init
    * arguments given as a Hashtable and a load order.
    */
   public JSServletConfig( ServletContext context,
                           String         servletName,
                           String         servletClass,
                           Hashtable      initArgs,
                           int            loadOnStartup
   )
   {
      appServlet = true;

      this.context = context;
      this.name = servletName;
      this.cName = servletClass;
      this.ldAtInit = false;
      this.cBase = null;
      this.argNames = null;
      this.argValues = null;
      this.argOps = null;
      this.initArgs = initArgs;
      this.loadOrder = loadOnStartup;

      smallIcon = null;
      largeIcon = null;
      displayName = null;
      description = null;
      jspFile = null;

      securityRoles = null;
   }

   //
   // Methods for the ServletConfig interface.
   //

   //========================================================
   /**
    * The getServletName method returns the name of the
    * servlet described by the JSServletConfig object.
    *
    * @return String, the name of the servlet.
    */
   public String getServletName()
   {
      return name;

   }

   //========================================================
   /**
    * The getClassName method returns the Class name of the
    * servlet described by the JSServletConfig object.
    *
    * @return String, the class name of the servlet.
    */
   public String getClassName()
   {
      return cName;
   }

   /**
    * The getLoadAtInit method returns true if the Servlet
    * is to be instantiated at ServletEngine start time.
    *
    * @return boolean, whether the servlet is to be loaded
    * when the engine is initialized.
    */
   public boolean getLoadAtInit()
   {
      return ldAtInit;
   }

   /**
    * The setLoadAtInit method sets the flag indicating
    * whether the Servlet should be instantiated when the
    * ServletEngine is initialized.
    */
   public void setLoadAtInit( boolean loadAtInit )
   {
      ldAtInit = loadAtInit;
   }

   /**
    * The getServletContext method returns the ServletContext
    * instance that has been configured for the Servlet
    * specified by the instance of this interface.
    */
   public ServletContext getServletContext()
   {
      return context;

   }

   /**
    * The getInitParameters method returns the servlet specific
    * parameters as a Hashtable object.
    */
   public Hashtable getInitParameters()
   {
      // Non-application configs return null here even when they have init arguments.
      if (appServlet)
         return initArgs;
      else
         return null;
   }

   /**
    * The getInitParameter method returns the value of the named
    * init parameter.
    */
   public String getInitParameter(String parameterName)
   {
      if (appServlet)
      {
      	 // Application init arguments map names to InitParam objects rather than to strings, and
      	 // the lookup is case-sensitive.
      	 InitParam param = (InitParam)initArgs.get( parameterName );
      	 if ( param == null )
      	 	return null;
      	 	
         return param.getValue();
      }
      else
      {
         if (argNames == null)
            return null;

         // Vector-based names are matched ignoring case; argValues must run parallel to argNames.
         for (int i = 0; i < argNames.size(); i++)
            if (((String)argNames.elementAt(i)).equalsIgnoreCase(parameterName))
               return (String)argValues.elementAt(i);
         return null;
      }
   }

   /**
    * The getInitParameterNames method returns an enumeration
    * object of the parameter names associated with this servlet.
    * These are all the parameter names necessary to pass in to
    * getInitParameter to pull the values of each.
    */
   public Enumeration getInitParameterNames()
   {
      if (appServlet)
         return initArgs.keys();
      else
      {
         if (argNames != null)
            return argNames.elements();
         else
            return (new Vector()).elements();
      }
   }

   public String getSmallIcon()
   {
      return smallIcon;
   }

   public String getLargeIcon()
   {
      return largeIcon;
   }

   public String getDisplayName()
   {
      return displayName;
   }

   public String getDescription()
   {
      return description;
   }

   public int getLoadOrder()
   {
      return loadOrder;

   }

   public String getJspName()
   {
      return jspFile;

   }

   public Hashtable getSecurityRoles()
   {
      return securityRoles;
   }

   public void setSmallIcon(String smallIcon)
   {
      this.smallIcon = smallIcon;
   }

   public void setLargeIcon(String largeIcon)
   {
      this.largeIcon = largeIcon;
   }

   public void setDisplayName(String displayName)
   {
      this.displayName = displayName;
   }

   public void setDescription(String description)
   {
      this.description = description;
   }

   public void setLoadOrder(int loadOrder)
   {
      this.loadOrder = loadOrder;
   }

   public void setJspName(String jspName)
   {
      this.jspFile = jspName;
   }

   public void setSecurityRoles(Hashtable securityRoles)
   {
      this.securityRoles = securityRoles;

   }
}
