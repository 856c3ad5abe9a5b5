package nxm.sys.inc;

/** Marks code meant for use inside the library only; the value says why. */
public @interface InternalUseOnly
{
	String value ();
}
