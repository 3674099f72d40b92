package seldabex.servletexec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Wraps the java.io.File class with code necessary to implement the
 * AbstractFile interface.
 */
public class DefaultAbstractFile extends File implements AbstractFile {
	/**
	 * Constructor.
	 * @param path The path of the file to wrap.
	 */
	public DefaultAbstractFile ( String path ) {
		// The path is used as given; a relative path resolves against the working directory.
		super(path);
	}

	/**
	 * Get an InputStream for this file.
	 *
	 * @return The InputStream.
	 * @throws FileNotFoundException The file could not be located.
	 */
	public InputStream getInputStream() throws FileNotFoundException {
  		// Each call opens a new stream, which the caller must close.
  		return new FileInputStream(this);
	}
}
