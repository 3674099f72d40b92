/*
 * Describes a readable file: its canonical path, existence, readability, size, modification time
 * and an input stream over its contents.
 */
package seldabex.servletexec;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public interface AbstractFile {
	public String getCanonicalPath() throws IOException;
	public boolean exists();
	public boolean canRead();
	public long length();
	public long lastModified();
	public java.io.InputStream getInputStream() throws	java.io.FileNotFoundException;
	
}
