package appl;

/** A class of the test web application that goes into a jar in WEB-INF/lib. */
public class Lib
{
	public static String loader()
	{
		// Gives the loader's simple class name, so a test can see which loader found the jar.
		return Lib.class.getClassLoader().getClass().getSimpleName();
	}
}
