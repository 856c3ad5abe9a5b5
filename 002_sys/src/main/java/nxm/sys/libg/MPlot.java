package nxm.sys.libg;

import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import nxm.sys.lib.Position;

/**
 * A plot of features over fixed X and Y ranges. The view code sets the axes: in views where
 * ResizeBox.isYXView holds, X runs across the screen to the right and Y up it; otherwise Y runs
 * across and X up. ResizeBox.isInverseX and isInverseY flip a data axis.
 */
public class MPlot extends Canvas
{
	/** The Graphics while painting. */
	public Graphics gc;
	public Theme theme = new Theme ();
	public MBox box = new MBox (this);
	public int view;
	public final List<Feature> features = new ArrayList<> ();
	public Feature selected;
	/**
	 * The ranges are fixed. Equal min and max would make toPixel divide by zero.
	 */
	private final double xMin, xMax, yMin, yMax;
	/** The feature and handle being dragged, while a drag goes on. */
	private Feature dragFeature;
	private ResizeBox.Handle dragHandle;

	public MPlot (int view, double xMin, double xMax, double yMin, double yMax)
	{
		this.view = view;
		this.xMin = xMin;
		this.xMax = xMax;
		this.yMin = yMin;
		this.yMax = yMax;
		setBackground (theme.cbg);
		MouseAdapter mouse = new MouseAdapter () {
			@Override
			public void mousePressed (MouseEvent e) { press (e.getX (), e.getY ()); }
			@Override
			public void mouseDragged (MouseEvent e) { box.w = e.getX () - box.x; box.h = e.getY () - box.y; }
			@Override
			public void mouseReleased (MouseEvent e) { release (); }
		};
		addMouseListener (mouse);
		addMouseMotionListener (mouse);
	}

	public boolean isStandardXYView ()
	{
		return view >= 1 && view <= 8;
	}

	public boolean isLatLonView ()
	{
		return view == 14;
	}

	/** The data coordinates of a pixel; t is y. */
	public Position getPosition (int px, int py)
	{
		// Fractions run 0..1 across the area. Up is inverted because pixel y grows downward. For
		// example, px 30 on a 101-pixel width gives 0.3.
		double across = px / (getWidth () - 1.0), up = 1 - py / (getHeight () - 1.0);
		double fx = ResizeBox.isYXView (view) ? across : up;
		double fy = ResizeBox.isYXView (view) ? up : across;
		if (ResizeBox.isInverseX (view)) fx = 1 - fx;
		if (ResizeBox.isInverseY (view)) fy = 1 - fy;
		double y = yMin + fy * (yMax - yMin);
		// t is given the value of y, so a drag moves T by the same amount as Y.
		return new Position (xMin + fx * (xMax - xMin), y, y);
	}

	/** The pixel of a point in data coordinates: the inverse of getPosition. */
	Point toPixel (double x, double y)
	{
		double fx = (x - xMin) / (xMax - xMin), fy = (y - yMin) / (yMax - yMin);
		if (ResizeBox.isInverseX (view)) fx = 1 - fx;
		if (ResizeBox.isInverseY (view)) fy = 1 - fy;
		double across = ResizeBox.isYXView (view) ? fx : fy;
		double up = ResizeBox.isYXView (view) ? fy : fx;
		// The fractions are rounded to the nearest pixel, so getPosition on the result can differ
		// from (x, y) by up to half a pixel.
		return new Point ((int) Math.round (across * (getWidth () - 1)), (int) Math.round ((1 - up) * (getHeight () - 1)));
	}

	@Override
	public void paint (Graphics g)
	{
		// gc is valid only during paint; Feature.draw draws through it.
		gc = g;
		for (Feature f : features)
			f.draw ();
	}

	/** A press on a handle of the selected feature starts a drag; elsewhere it selects. */
	private void press (int px, int py)
	{
		// Only the selected feature's handles start a drag, so the first press just selects.
		ResizeBox.Handle handle = (selected == null) ? ResizeBox.Handle.NONE : ResizeBox.getHandle (selected, px, py);
		if (handle != ResizeBox.Handle.NONE) {
			dragFeature = selected;
			dragHandle = handle;
			box.x = px;
			box.y = py;
			// The box starts at the press point with zero extent.
			box.w = box.h = 0;
			setCursor (Cursor.getPredefinedCursor (cursorType (ResizeBox.cursorFromHandle (handle))));
			return;
		}
		selected = null;
		// Hits are tested against each feature's last drawn box; where boxes overlap, the last one
		// in the list wins.
		for (Feature f : features)
			if (px >= f.ix1Last && px <= f.ix2Last && py >= f.iy1Last && py <= f.iy2Last)
				selected = f;
		repaint ();
	}

	private void release ()
	{
		// A release with no drag in progress does nothing.
		if (dragFeature == null)
			return;
		ResizeBox.processDrag (dragFeature, dragHandle);
		dragFeature = null;
		setCursor (Cursor.getDefaultCursor ());
		repaint ();
	}

	private static int cursorType (String name)
	{
		// The names come from ResizeBox.cursorFromHandle; an unknown name gets the default cursor.
		switch (name) {
			case "NWResize": return Cursor.NW_RESIZE_CURSOR;
			case "NResize": return Cursor.N_RESIZE_CURSOR;
			case "NEResize": return Cursor.NE_RESIZE_CURSOR;
			case "WResize": return Cursor.W_RESIZE_CURSOR;
			case "EResize": return Cursor.E_RESIZE_CURSOR;
			case "SWResize": return Cursor.SW_RESIZE_CURSOR;
			case "SResize": return Cursor.S_RESIZE_CURSOR;
			case "SEResize": return Cursor.SE_RESIZE_CURSOR;
			case "MOVE": return Cursor.MOVE_CURSOR;
			default: return Cursor.DEFAULT_CURSOR;
		}
	}
}
