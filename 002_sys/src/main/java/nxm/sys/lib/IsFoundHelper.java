package nxm.sys.lib;

/** State of one walk over the stack in CallStackUtil. */
class IsFoundHelper
{
	/** A frame of self has been seen. */
	boolean isFound;
	/** The first frame after self's has been seen; later frames of self are candidates. */
	boolean pastSelf;
	/** The frame the walk accepted. */
	StackTraceElement elem;
	/** With an expected type: the first candidate, returned when no frame of that type is found. */
	StackTraceElement save;
}
