/*
 * Abstract ClassLoader base that only keeps the InfoIntf passed to its constructor.
 */
package seldabex.servletexec;

public abstract class SEClassLoader extends ClassLoader {
	public InfoIntf info;

	public SEClassLoader(InfoIntf info) {
		this.info = info;
	}
}
