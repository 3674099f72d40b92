package seldabex.servletexec;

/**
 * A simple (in face, almost trivial) FileSystem implementation that
 * wraps the java.io.File class
 */
public class DefaultFileSystem implements FileSystem {
	/**
	 * Get an AbstractFile object for a file on this file system,
	 * given its relative path name.
	 *
	 * @param path The relative path of the desired file.
	 * @param uri The URI which maps to the given relative path.
	 * @param qs The query string (or null) of the request for the given URI.
	 *
	 * @return An AbstractFile object for the desired file.
	 */
	public AbstractFile getFileByPath(String path, String uri, String qs)
	{
		// Only path is used; uri and qs do not affect which file is returned.
		return new DefaultAbstractFile(path);
	}

	/**
	 * Get an AbstractFile object for a file on this file system,
	 * given the URI which maps to it.
	 *
	 * @param path The file's path, already mapped from the URI.
	 * @param serverHost The virtual server the URI was asked of.
	 * @param uri The URI.
	 *
	 * @return An AbstractFile object for the file.
	 */
	public AbstractFile getFileByURI(String path, String serverHost, String uri)
	{
		// Only the already-mapped path is used; serverHost and uri are not consulted.
		return new DefaultAbstractFile(path);
	}

}
