// Stand-in for the old in-process compiler class sun.tools.javac.Main, in its plainest working
// form: it hands the work to the JDK's javax.tools system compiler, with diagnostics to out.
package sun.tools.javac;

import java.io.OutputStream;
import java.io.PrintStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

public class Main
{
	private final OutputStream out;
	private final String name;

	public Main(OutputStream out, String name)
	{
		this.out = out;
		this.name = name;
	}

	public boolean compile(String[] args)
	{
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		if (javac == null)
		{
			PrintStream ps = new PrintStream(out, true);
			ps.println(name + ": no Java compiler is available (run on a JDK, not a JRE).");
			ps.flush();
			return false;
		}
		return javac.run(null, out, out, args) == 0;
	}
}
