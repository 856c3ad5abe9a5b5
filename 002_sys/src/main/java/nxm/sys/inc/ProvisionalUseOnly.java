package nxm.sys.inc;

/** Marks code that works but is only provisionally supported; the value says why. */
public @interface ProvisionalUseOnly
{
	String value ();
}
