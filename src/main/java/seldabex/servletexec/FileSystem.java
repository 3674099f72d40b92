/*
 * Declares two lookups that resolve a request path or URI into an AbstractFile.
 */
package seldabex.servletexec;

public interface FileSystem
{
   AbstractFile getFileByPath(String initPath, String requestURL, String pathInfo);
   AbstractFile getFileByURI(String path, String serverHost, String uri);
}
