package nxm.sys.lib;

/**
 * Base of a command. Shell hands it its arguments in MA, calls open(), then process() while it
 * returns 1 (normal) or 0 (nothing to do), then close().
 */
public abstract class Primitive
{
	/** The command's arguments. */
	public Args MA;

	/**
	 * Shell ignores what open and close return.
	 */
	public abstract int open ();

	public abstract int process ();

	public abstract int close ();
}
