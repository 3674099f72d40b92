/*
 * Restricts what code loaded by the engine's servlet loaders (SEClassLoader or NetworkClassLoader)
 * may do, and lets other code through. Most checks first find the calling code's loader with
 * currentClassLoader; a null loader or any other kind of loader is allowed. For an SEClassLoader
 * the InfoIntf held by the loader supplies per-application flags for exec, native linking,
 * properties, networking, factories, print jobs and the clipboard. It also gives the read and
 * write folder lists that file paths are matched against after being made absolute and normalized.
 * A NetworkClassLoader has no info here, so it gets only what needs no setting.
 * checkPackageDefinition denies the same packages to every caller, and checkPermission grants
 * everything except replacing the manager from servlet code.
 */
package seldabex.servletexec;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.security.Permission;
import java.util.Vector;

public final class SESecurityManager
extends SecurityManager
{
    /**
     *  Constructor
     */
    public SESecurityManager()
    {
        super();
    }

    /**
     *  currentClassLoader - the loader of the class that asked for the
     *  checked operation: the most recent class on the stack that is not a
     *  JDK class, this class or SEClassLoader. null when that class is the
     *  engine's own (system loader), so the engine works as before when a
     *  servlet calls into it, and null when a java.security.AccessController
     *  frame (a privileged call) comes first
     */
    private ClassLoader currentClassLoader()
    {
        ClassLoader system = ClassLoader.getSystemClassLoader();
        ClassLoader platform = ClassLoader.getPlatformClassLoader();
        // getClassContext lists the innermost frame first, so the first loader that qualifies is
        // the nearest caller's.
        Class[] context = getClassContext();
        for (int i = 0; i < context.length; i++) {
            if (context[i].getName().equals("java.security.AccessController"))
                return null;
            ClassLoader cl = context[i].getClassLoader();
            // Passes over bootstrap and platform classes, this manager, SEClassLoader's own frames
            // and reflection helper frames, so the loader found is that of the code that asked.
            if ((cl == null) || (cl == platform) ||
                (context[i] == SESecurityManager.class) ||
                (context[i] == SEClassLoader.class) ||
                context[i].getName().startsWith("jdk.internal.reflect."))
                continue;
            return (cl == system) ? null : cl;
        }
        // A stack made only of skipped frames yields null, which every check treats as allowed.
        return null;
    }

    /**
     *  inClass - whether a class of the given name is on the stack
     */
    private boolean inClass(String name)
    {
        // Used by getSecurityContext to spot DriverManager anywhere on the stack.
        Class[] context = getClassContext();
        for (int i = 0; i < context.length; i++) {
            if (context[i].getName().equals(name))
                return true;
        }
        return false;
    }

    /**
     *  normalizePath - resolves "." and ".." segments of a '/' separated path
     */
    private static String normalizePath(String name)
    {
        // "/a/./b/../c/" gives prefix "/" and segments a, c, so the result is "/a/c/"; a leading
        // "//" is kept as is.
        String prefix = "";
        int start = 0;
        if (name.startsWith("//")) {
            prefix = "//";
            start = 2;
        }
        else if (name.startsWith("/")) {
            prefix = "/";
            start = 1;
        }
        Vector parts = new Vector();
        // Runs while start equals the length, so the last segment is read; empty segments from
        // doubled slashes are dropped.
        while (start <= name.length()) {
            int end = name.indexOf('/', start);
            if (end == -1)
                end = name.length();
            String part = name.substring(start, end);
            // ".." removes the last segment but never goes above the root, so "/../x" gives "/x".
            // For a relative path whose only segment ends in ':', such as "C:", the drive is never
            // removed.
            if (part.equals("..")) {
                int size = parts.size();
                if ((size > 0) &&
                    !((size == 1) && (prefix.length() == 0) &&
                      ((String)parts.elementAt(0)).endsWith(":")))
                    parts.removeElementAt(size - 1);
            }
            else if ((part.length() > 0) && !part.equals(".")) {
                parts.addElement(part);
            }
            start = end + 1;
        }
        StringBuffer result = new StringBuffer(prefix);
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0)
                result.append('/');
            result.append((String)parts.elementAt(i));
        }
        // A trailing slash is kept only when a segment remains; "/./" gives just "/".
        if (name.endsWith("/") && (parts.size() > 0))
            result.append('/');
        return result.toString();
    }

    /**
     *  inFolder - whether name is the folder dir itself or lies beneath it
     */
    private static boolean inFolder(String name, String dir)
    {
        // Case-insensitive prefix match that must end at a segment boundary: dir "/srv/app"
        // matches "/srv/app" and "/srv/app/x" but not "/srv/apple". A dir that ends in "/" matches
        // by prefix alone.
        return name.regionMatches(true, 0, dir, 0, dir.length()) &&
            ((name.length() == dir.length()) || dir.endsWith("/") ||
             (name.charAt(dir.length()) == '/'));
    }

    /**
     *  haveReadFileAccess
     */
    private boolean haveReadFileAccess(String name, ClassLoader cl)
    {
        // A null name or loader is allowed.
        if ((name == null) || (cl == null))
            return true;
        // Only the two servlet loaders are restricted; every other loader reads freely.
        if (!(cl instanceof SEClassLoader) &&
            !(cl instanceof NetworkClassLoader))
            return true;
        InfoIntf info = null;
        if (cl instanceof SEClassLoader)
            info = ((SEClassLoader)cl).info;
        // A NetworkClassLoader never gets info, so its reads are refused here.
        if (info != null) {
            // On Windows a name counts as absolute when its second character is ':' or it begins
            // with two backslashes; on other systems it must begin with ServletExec.FS. Otherwise
            // ServletExec.WD is put in front.
            if (ServletExec.OS.startsWith("Windows")) {
                if ((name.length() < 2) ||
                    ((name.charAt(1) != ':') && !name.startsWith("\\\\")))
                    name = ServletExec.WD + name;
            }
            else
            {
                if (!name.startsWith(ServletExec.FS))
                    name = ServletExec.WD + name;
            }
            // Backslashes become '/' before normalizing, so a path with ".." segments is compared
            // by the folder it really points to.
            name = normalizePath(name.replace('\\','/'));
            for (int i = 0; i < info.getReadDirs().size(); i++) {
                // Configured dirs only have their backslashes converted and are not normalized, so
                // a dir with "." or ".." segments is compared as written.
                String dir = ((String)(info.getReadDirs().elementAt(i))).
                    replace('\\','/');
                // A dir entry of "all", in any case, allows every path.
                if (dir.equalsIgnoreCase("all") ||
                    inFolder(name, dir)) {
                    return true;
                }
            }
            // Besides the configured dirs, the servlets folder and the host's folder under
            // ServletExec.prefFolder are always readable.
            String dir = info.getServletsFolder().replace('\\','/');
            if (inFolder(name, dir))
                return true;
            dir = (ServletExec.prefFolder + info.getServerHost()).
                replace('\\','/');
            if (inFolder(name, dir))
                return true;
            return false;
        }
        else
            return false;
    }

    /**
     *  haveWriteFileAccess
     */
    private boolean haveWriteFileAccess(String name, ClassLoader cl)
    {
        // The same rules as for reads, matched against getWriteDirs; a null name or any loader
        // other than the two servlet loaders is allowed.
        if ((name != null) && ((cl instanceof SEClassLoader) ||
            (cl instanceof NetworkClassLoader))) {
            InfoIntf info = null;
            if (cl instanceof SEClassLoader)
                info = ((SEClassLoader)cl).info;
            // Without info, as for a NetworkClassLoader, writes are refused.
            if (info != null) {
                if (ServletExec.OS.startsWith("Windows")) {
                    if ((name.length() < 2) ||
                        ((name.charAt(1) != ':') && !name.startsWith("\\\\")))
                        name = ServletExec.WD + name;
                }
                else
                {
                    if (!name.startsWith(ServletExec.FS))
                        name = ServletExec.WD + name;
                }
                name = normalizePath(name.replace('\\','/'));
                for (int i = 0; i < info.getWriteDirs().size(); i++) {
                    String dir = ((String)(info.getWriteDirs().elementAt(i))).
                        replace('\\','/');
                    if (dir.equalsIgnoreCase("all") ||
                        inFolder(name, dir)) {
                        return true;
                    }
                }
                String dir = info.getServletsFolder().replace('\\','/');
                if (inFolder(name, dir))
                    return true;
                dir = (ServletExec.prefFolder + info.getServerHost()).
                    replace('\\','/');
                if (inFolder(name, dir))
                    return true;
                return false;
            }
            else
                return false;
        }
        else
            return true;
    }

    /**
     *  haveFileDescriptorAccess
     */
    private boolean haveFileDescriptorAccess(FileDescriptor fd,
        ClassLoader cl)
    {
        // granted all permissions
        return true;
    }

    /**
     *  haveNetworkingListenAccess
     */
    private boolean haveNetworkingListenAccess(ClassLoader cl)
    {
        // The decision comes from the application's networking-listen flag; a NetworkClassLoader
        // has no info and is refused.
        if (!(cl instanceof SEClassLoader) &&
            !(cl instanceof NetworkClassLoader))
            return true;
        InfoIntf info = null;
        if (cl instanceof SEClassLoader)
            info = ((SEClassLoader)cl).info;
        if (info != null) {
            if (info.getNetworkingListen())
                return true;
            else
                return false;
        }
        else
            return false;
    }

    /**
     *  haveNetworkingConnectAccess
     */
    private boolean haveNetworkingConnectAccess(ClassLoader cl)
    {
        // The decision comes from the networking-connect flag, in the same way as for listening.
        if (!(cl instanceof SEClassLoader) &&
            !(cl instanceof NetworkClassLoader))
            return true;
        InfoIntf info = null;
        if (cl instanceof SEClassLoader)
            info = ((SEClassLoader)cl).info;
        if (info != null) {
            if (info.getNetworkingConnect())
                return true;
            else
                return false;
        }
        else
            return false;
    }

    /**
     *  checkAccept
     */
    public void checkAccept(String host, int port)
    {
        // Accepting a connection uses the listen setting, as do checkListen and both
        // checkMulticast forms.
        if (!haveNetworkingListenAccess(this.currentClassLoader()))
            throw new SecurityException(
                "security violation: can't accept socket connection " +
                "from host " + host + ", port " + port);
    }

    /**
     *  checkAccess
     */
    public void checkAccess(Thread t)
    {
        // granted all permissions
    }

    /**
     *  checkAccess
     */
    public void checkAccess(ThreadGroup tg)
    {
        // granted all permissions
    }

    /**
     *  checkAwtEventQueueAccess
     */
    public void checkAwtEventQueueAccess()
    {
        // granted all permissions
    }

    /**
     *  checkConnect
     */
    public void checkConnect(String host, int port)
    {
        if (!haveNetworkingConnectAccess(this.currentClassLoader()))
            throw new SecurityException(
                "security violation: can't open connection " +
                "to host " + host + ", port " + port);
    }

    /**
     *  checkConnect
     */
    public void checkConnect(String host, int port, Object execContext)
    {
        // The context is taken to be a ClassLoader, as returned by getSecurityContext; a null
        // context is allowed.
        if (!haveNetworkingConnectAccess((ClassLoader)execContext))
            throw new SecurityException(
                "security violation: can't open connection " +
                "to host " + host + ", port " + port);
    }

    /**
     *  checkCreateClassLoader
     */
    public void checkCreateClassLoader()
    {
        // Creating a loader is allowed outright for callers that are not servlet code.
        ClassLoader cl = this.currentClassLoader();
        if (!(cl instanceof SEClassLoader) &&
            !(cl instanceof NetworkClassLoader))
            return;
        Class[] context = getClassContext();
        // The class being created is the first one after the ClassLoader and
        // SEClassLoader constructor frames.
        int index = 0;
        // Passes over this manager and the ClassLoader and SEClassLoader constructor frames to
        // reach the class under construction.
        while ((context != null) && (index < context.length) &&
               ((context[index] == SESecurityManager.class) ||
                (context[index] == ClassLoader.class) ||
                (context[index] == SEClassLoader.class)))
            index++;
        if ((context != null) && (index < context.length)) {
            String className = context[index].getName();
            // The engine's own loader classes may be built even from servlet code; any other
            // loader needs the application's classloader flag.
            if (className.equals("seldabex.servletexec.ServletClassLoader") ||
                className.equals("seldabex.servletexec.JSPClassLoader") ||
                className.equals("seldabex.servletexec.JSP10ClassLoader") ||
                className.equals("seldabex.servletexec.JIClassLoader"))
                return;
        }
        InfoIntf info = null;
        if (cl instanceof SEClassLoader)
            info = ((SEClassLoader)cl).info;
        if ((info != null) && info.getClassloader())
            return;
        throw new SecurityException(
            "security violation: can't create a class loader");
    }

    /**
     *  checkDelete
     */
    public void checkDelete(String file)
    {
        if (file == null)
            return;
        // Deleting a file uses the write rules.
        if (!haveWriteFileAccess(file, this.currentClassLoader()))
            throw new SecurityException(
                "security violation: can't delete file " + file);
    }

    /**
     *  checkExec
     */
    public void checkExec(String cmd)
    {
        if (cmd == null)
            return;
        // Subprocesses need the application's execute flag; a NetworkClassLoader is refused.
        ClassLoader cl = this.currentClassLoader();
        if (!(cl instanceof SEClassLoader) &&
            !(cl instanceof NetworkClassLoader))
            return;
        InfoIntf info = null;
        if (cl instanceof SEClassLoader)
            info = ((SEClassLoader)cl).info;
        if ((info != null) && info.getExecute())
            return;
        else
            throw new SecurityException(
                "security violation: can't create a subprocess for cmd " + cmd);
    }

    /**
     *  checkExit
     */
    public void checkExit(int status)
    {
        // granted all permissions
    }

    /**
     *  checkLink
     */
    public void checkLink(String lib)
    {
        if (lib == null)
            return;
        ClassLoader cl = this.currentClassLoader();
        if (!(cl instanceof SEClassLoader) &&
            !(cl instanceof NetworkClassLoader))
            return;
        Class[] context = getClassContext();
        if (context != null) {
            // The caller of System/Runtime.loadLibrary (or load) is the first
            // class after the Runtime and System frames.
            int index = 0;
            // Passes over this manager and the Runtime and System frames to reach the code that
            // asked for the library.
            while ((index < context.length) &&
                   ((context[index] == SESecurityManager.class) ||
                    context[index].getName().equals("java.lang.Runtime") ||
                    context[index].getName().equals("java.lang.System")))
                index++;
            // A library requested by a JDK-package class is allowed, for example a java.* class
            // calling System.loadLibrary on behalf of a servlet.
            if ((index < context.length) &&
                (context[index].getName().startsWith("java.") ||
                 context[index].getName().startsWith("javax.") ||
                 context[index].getName().startsWith("sun.") ||
                 context[index].getName().startsWith("sunw.") ||
                 context[index].getName().startsWith("com.sun") ||
                 context[index].getName().startsWith("org.omg")))
                return;
        }
        InfoIntf info = null;
        if (cl instanceof SEClassLoader)
            info = ((SEClassLoader)cl).info;
        // Otherwise the application's link flag decides.
        if ((info != null) && info.getLink())
            return;
        else
            throw new SecurityException(
                "security violation: can't link library " + lib);
    }

    /**
     *  checkListen
     */
    public void checkListen(int port)
    {
        if (!haveNetworkingListenAccess(this.currentClassLoader()))
            throw new SecurityException(
                "security violation: can't listen on port " + port);
    }

    /**
     *  checkMemberAccess
     */
    public void checkMemberAccess(Class clazz, int which)
    {
        // granted all permissions
    }

    /**
     *  checkMulticast
     */
    public void checkMulticast(InetAddress maddr, byte ttl)
    {
        if (!haveNetworkingListenAccess(this.currentClassLoader()))
            throw new SecurityException(
                "security violation: can't use IP multicast " +
                "with " + maddr + ", " + ttl);
    }

    /**
     *  checkMulticast
     */
    public void checkMulticast(InetAddress maddr)
    {
        if (!haveNetworkingListenAccess(this.currentClassLoader()))
            throw new SecurityException(
                "security violation: can't use IP multicast " +
                "with " + maddr);
    }

    /**
     *  checkPackageAccess
     */
    public void checkPackageAccess(String pkg)
    {
        // granted all permissions
    }

    /**
     *  checkPackageDefinition
     */
    public void checkPackageDefinition(String pkg)
    {
        // Applies to every caller, not only servlet code.
        if (pkg.startsWith("java.") || pkg.startsWith("sun."))
            throw new SecurityException(
                "security violation: can't define classes in package " + pkg);
    }

    /**
     *  checkPermission - granted, except replacing the security manager
     *  from a servlet; otherwise only the checkXxx methods here deny
     */
    public void checkPermission(Permission perm)
    {
        // granted all permissions except replacing this manager
        if ((perm instanceof RuntimePermission) &&
            perm.getName().equals("setSecurityManager")) {
            // Only servlet loaders are refused; engine code, whose loader maps to null, may still
            // replace the manager.
            ClassLoader cl = this.currentClassLoader();
            if ((cl instanceof SEClassLoader) ||
                (cl instanceof NetworkClassLoader))
                throw new SecurityException(
                    "security violation: can't set security manager");
        }
    }

    /**
     *  checkPermission - granted; only the checkXxx methods here deny
     */
    public void checkPermission(Permission perm, Object context)
    {
        // granted all permissions
    }

    /**
     *  checkPrintJobAccess
     */
    public void checkPrintJobAccess()
    {
        // Print jobs need the application's print-job flag.
        ClassLoader cl = this.currentClassLoader();
        if (!(cl instanceof SEClassLoader) &&
            !(cl instanceof NetworkClassLoader))
            return;
        InfoIntf info = null;
        if (cl instanceof SEClassLoader)
            info = ((SEClassLoader)cl).info;
        if ((info != null) && info.getPrintJobAccess())
            return;
        else
            throw new SecurityException(
                "security violation: can't initiate a print job request");
    }

    /**
     *  checkPropertiesAccess
     */
    public void checkPropertiesAccess()
    {
        // Access to the whole property set uses the properties-write flag.
        ClassLoader cl = this.currentClassLoader();
        if (!(cl instanceof SEClassLoader) &&
            !(cl instanceof NetworkClassLoader))
            return;
        InfoIntf info = null;
        if (cl instanceof SEClassLoader)
            info = ((SEClassLoader)cl).info;
        if ((info != null) && info.getPropertiesWrite())
            return;
        else
            throw new SecurityException(
                "security violation: can't access system properties");
    }

    /**
     *  checkPropertyAccess
     */
    public void checkPropertyAccess(String name)
    {
        if (name == null)
            return;
        ClassLoader cl = this.currentClassLoader();
        if ((cl == null) ||
            (!(cl instanceof SEClassLoader) &&
             !(cl instanceof NetworkClassLoader)))
            return;
        InfoIntf info = null;
        if (cl instanceof SEClassLoader)
            info = ((SEClassLoader)cl).info;
        // These basic JDK and OS properties are readable by any servlet; every other name needs
        // the properties-read flag, so a NetworkClassLoader may read only these.
        if (name.equals("java.version") ||
            name.equals("java.vendor") ||
            name.equals("java.vendor.url") ||
            name.equals("java.class.version") ||
            name.equals("os.name") ||
            name.equals("os.arch") ||
            name.equals("os.version") ||
            name.equals("file.separator") ||
            name.equals("path.separator") ||
            name.equals("line.separator") ||
            name.equals("user.language") ||
            name.equals("user.region") ||
            name.equals("user.timezone") ||
            name.equals("file.encoding") ||
            name.equals("file.encoding.pkg") ||
            ((info != null) && info.getPropertiesRead()))
            return;
        else
            throw new SecurityException(
                "security violation: can't access system property " + name);
    }

    /**
     *  checkRead
     */
    public void checkRead(FileDescriptor fd)
    {
        // haveFileDescriptorAccess always returns true, so this never throws.
        if (!haveFileDescriptorAccess(fd, this.currentClassLoader()))
            throw new SecurityException(
                "security violation: can't read file descriptor " + fd);
    }

    /**
     *  checkRead
     */
    public void checkRead(String file)
    {
        if (file == null)
            return;
        // Besides the normal read rules, any path whose normalized form contains "MRJ%20Libraries"
        // is allowed whatever the loader.
        if (haveReadFileAccess(file, this.currentClassLoader()) ||
            (normalizePath(file.replace('\\','/')).
                indexOf("MRJ%20Libraries") != -1))
            // MRJ hack
            return;
        else
            throw new SecurityException(
                "security violation: can't read file " + file);
    }

    /**
     *  checkRead
     */
    public void checkRead(String file, Object execContext)
    {
        if (file == null)
            return;
        // Same as checkRead(String), but the loader comes from the given context instead of the
        // stack.
        if (haveReadFileAccess(file, (ClassLoader)execContext) ||
            (normalizePath(file.replace('\\','/')).
                indexOf("MRJ%20Libraries") != -1))
            // MRJ hack
            return;
        else
            throw new SecurityException(
                "security violation: can't read file " + file);
    }

    /**
     *  checkSecurityAccess
     */
    public void checkSecurityAccess(String action)
    {
        // granted all permissions
    }

    /**
     *  checkSetFactory
     */
    public void checkSetFactory()
    {
        // Setting a socket or URL stream factory needs the application's set-factory flag.
        ClassLoader cl = this.currentClassLoader();
        if (!(cl instanceof SEClassLoader) &&
            !(cl instanceof NetworkClassLoader))
            return;
        InfoIntf info = null;
        if (cl instanceof SEClassLoader)
            info = ((SEClassLoader)cl).info;
        if ((info != null) && info.getSetFactory())
            return;
        else
            throw new SecurityException(
                "security violation: can't set factory");
    }

    /**
     *  checkSystemClipboardAccess
     */
    public void checkSystemClipboardAccess()
    {
        // Clipboard access needs the application's clipboard flag.
        ClassLoader cl = this.currentClassLoader();
        if (!(cl instanceof SEClassLoader) &&
            !(cl instanceof NetworkClassLoader))
            return;
        InfoIntf info = null;
        if (cl instanceof SEClassLoader)
            info = ((SEClassLoader)cl).info;
        if ((info != null) && info.getClipboardAccess())
            return;
        else
            throw new SecurityException(
                "security violation: can't access system clipboard");
    }

    /**
     *  checkTopLevelWindow
     */
    public boolean checkTopLevelWindow(Object win)
    {
        // granted all permissions
        return true;
    }

    /**
     *  checkWrite
     */
    public void checkWrite(FileDescriptor fd)
    {
        if (!haveFileDescriptorAccess(fd, this.currentClassLoader()))
            throw new SecurityException(
                "security violation: can't write to file descriptor "
                + fd);
    }

    /**
     *  checkWrite
     */
    public void checkWrite(String file)
    {
        if (file == null)
            return;
        // Writing a file uses the write rules.
        if (!haveWriteFileAccess(file, this.currentClassLoader()))
            throw new SecurityException(
                "security violation: can't write to file " + file);
    }

    /**
     *  getInCheck - the JDK no longer keeps an inCheck flag
     */
    public boolean getInCheck()
    {
        return false;
    }

    /**
     *  getSecurityContext
     */
    public Object getSecurityContext()
    {
        // While DriverManager is on the stack the context is null, which the checks taking a
        // context treat as allowed; otherwise it is the caller's loader.
        if (inClass("java.sql.DriverManager"))
            return null;
        else
            return this.currentClassLoader();
    }
}
