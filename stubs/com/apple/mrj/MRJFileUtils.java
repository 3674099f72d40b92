// Stand-in for the old Mac OS com.apple.mrj.MRJFileUtils, in its plainest form: files here have
// no creator code, so setting one does nothing.
package com.apple.mrj;

import java.io.File;
import java.io.IOException;

public class MRJFileUtils
{
	public static void setFileCreator(File file, MRJOSType creator) throws IOException
	{
	}
}
