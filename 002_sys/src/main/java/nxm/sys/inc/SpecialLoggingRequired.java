package nxm.sys.inc;

/** Marks a class whose logging needs special handling. */
public @interface SpecialLoggingRequired
{
}
