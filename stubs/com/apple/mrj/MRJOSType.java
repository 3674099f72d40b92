// Stand-in for the old Mac OS com.apple.mrj.MRJOSType, in its plainest form: it holds a
// four-character code packed into an int.
package com.apple.mrj;

public class MRJOSType
{
	private final int type;

	public MRJOSType(int type)
	{
		this.type = type;
	}
}
