package nxm.sys.lib;

import java.util.Arrays;

/** The start of a command, and services the library shares. */
public class Shell
{
	/**
	 * Runs a command: the first argument is the command's class name, the rest its NAME=value
	 * arguments.
	 */
	public static void main (String[] args) throws Exception
	{
		// The class must be a Primitive with a no-argument constructor; otherwise this throws.
		Primitive command = (Primitive) Class.forName (args[0]).getDeclaredConstructor ().newInstance ();
		command.MA = new Args (Arrays.copyOfRange (args, 1, args.length));
		command.open ();
		int status;
		// process runs at least once. Any status other than 0 or 1 ends the loop; an exception
		// skips close.
		do {
			status = command.process ();
		} while (status == 1 || status == 0); // normal, or nothing to do this time
		command.close ();
	}

	/** The major version of the running Java: 8 for "1.8.0_x", 17 for "17.0.x". */
	public static int getJavaMajorVersion ()
	{
		String version = System.getProperty ("java.version");
		// For example, "1.8.0_292" becomes "8.0_292" and then 8, while "17.0.15" gives 17. A
		// version with no leading digit throws NumberFormatException.
		if (version.startsWith ("1."))
			version = version.substring (2);
		int end = 0;
		while (end < version.length () && Character.isDigit (version.charAt (end)))
			end++;
		return Integer.parseInt (version.substring (0, end));
	}

	public static void warning (String message)
	{
		System.err.println ("WARNING: " + message);
	}
}
