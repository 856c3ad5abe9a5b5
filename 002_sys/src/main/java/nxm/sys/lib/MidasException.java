package nxm.sys.lib;

/** The unchecked exception a command or a library call throws when it cannot go on. */
public class MidasException extends RuntimeException
{
	/**
	 * It is unchecked, so callers need not declare it.
	 */
	public MidasException (String message)
	{
		super (message);
	}
}
