package nxm.sys.libg;

/** The drag box of a plot, in pixels: from where the drag started (x, y) to the pointer (x+w, y+h). */
public class MBox
{
	public int x, y, w, h;
	private final MPlot MP;

	MBox (MPlot MP)
	{
		this.MP = MP;
	}

	/** Brings the far corner (x+w, y+h) back inside the plot's area. */
	public void reform ()
	{
		// The far corner is clamped to 0 .. size - 1. For example, width 101, x 85 and w 65 put
		// the corner at 150, which clamps to 100 and gives w 15.
		w = Math.max (0, Math.min (MP.getWidth () - 1, x + w)) - x;
		h = Math.max (0, Math.min (MP.getHeight () - 1, y + h)) - y;
	}
}
