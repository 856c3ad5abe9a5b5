package nxm.sys.libg;

import java.awt.Point;
import java.util.HashMap;
import java.util.Map;

/**
 * A rectangle on a plot, in data coordinates, kept in its table: X, DX, Y, DY (centre and width)
 * and, for a feature with time, T, DT.
 */
public class Feature
{
	public MPlot MP;
	/** The pixel box (left, right, top, bottom) where the feature was last drawn. */
	public int ix1Last, ix2Last, iy1Last, iy2Last;
	/**
	 * The table is copied so that setMinMax can put into it even when the caller passed an
	 * immutable Map.of.
	 */
	private final Map<String, Double> table;

	public Feature (MPlot MP, Map<String, Double> table)
	{
		this.MP = MP;
		this.table = new HashMap<> (table);
	}

	public Map<String, Double> toTable ()
	{
		// This is the live table, so changes to it change the feature.
		return table;
	}

	/** Draws the box on the plot, with the handles when it is the plot's selected feature. */
	public void draw ()
	{
		Point p1 = MP.toPixel (getXMin (), getYMin ());
		Point p2 = MP.toPixel (getXMax (), getYMax ());
		// The corners are sorted because flipped views and the downward pixel y can swap min and
		// max.
		ix1Last = Math.min (p1.x, p2.x);
		ix2Last = Math.max (p1.x, p2.x);
		iy1Last = Math.min (p1.y, p2.y);
		iy2Last = Math.max (p1.y, p2.y);
		MP.gc.setColor (MP.theme.cfg);
		MP.gc.drawRect (ix1Last, iy1Last, ix2Last - ix1Last, iy2Last - iy1Last);
		if (MP.selected == this)
			ResizeBox.drawSelectedBox (this);
	}

	private double get (String key)
	{
		// A missing key reads as 0, so a feature without T and DT has the T range 0..0.
		return table.getOrDefault (key, 0.0);
	}

	private void setMinMax (String key, double min, double max)
	{
		// The table keeps the centre and the width. For example, min 20 and max 70 store X 45 and
		// DX 50.
		table.put (key, (min + max) / 2);
		table.put ("D" + key, max - min);
	}

	public double getX () { return get ("X"); }
	public double getY () { return get ("Y"); }
	public double getT () { return get ("T"); }
	public double getXMin () { return get ("X") - get ("DX") / 2; }
	public double getXMax () { return get ("X") + get ("DX") / 2; }
	public double getYMin () { return get ("Y") - get ("DY") / 2; }
	public double getYMax () { return get ("Y") + get ("DY") / 2; }
	public double getTMin () { return get ("T") - get ("DT") / 2; }
	public double getTMax () { return get ("T") + get ("DT") / 2; }
	public void setXMinMax (double min, double max) { setMinMax ("X", min, max); }
	public void setYMinMax (double min, double max) { setMinMax ("Y", min, max); }
	public void setTMinMax (double min, double max) { setMinMax ("T", min, max); }
}
