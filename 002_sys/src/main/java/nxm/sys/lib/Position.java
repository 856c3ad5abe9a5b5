package nxm.sys.lib;

/** A point in a plot's data coordinates. */
public class Position
{
	/**
	 * MPlot.getPosition sets t to the same value as y.
	 */
	public double x, y, t;

	public Position (double x, double y, double t)
	{
		this.x = x;
		this.y = y;
		this.t = t;
	}

	@Override
	public String toString ()
	{
		return "(x=" + x + ", y=" + y + ", t=" + t + ")";
	}
}
