package nxm.sys.lib;

import java.util.HashMap;
import java.util.Map;

/** A command's arguments, each given as NAME=value. */
public class Args
{
	private final Map<String, String> values = new HashMap<> ();

	public Args (String[] args)
	{
		// Every argument needs an '='; the value is everything after the first '=', and a repeated
		// name keeps its last value.
		for (String arg : args) {
			int eq = arg.indexOf ('=');
			values.put (arg.substring (0, eq), arg.substring (eq + 1));
		}
	}

	/** The DataFile for the file named by argument name; see DataFile for types and formats. */
	public DataFile getDataFile (String name, String types, String formats, int flags)
	{
		String fileName = values.get (name);
		if (fileName == null)
			throw new MidasException ("Missing argument " + name);
		return new DataFile (fileName, types, formats, flags);
	}

	/** The argument as an int, or def when it is absent. */
	public int getL (String name, int def)
	{
		String value = values.get (name);
		// A value that is not an integer throws NumberFormatException.
		return (value == null) ? def : Integer.parseInt (value);
	}
}
