/*
 * Draws a selection rectangle with nine circular handles around a feature's stored pixel bounds,
 * finds which handle a pixel falls on, and turns a grabbed handle into a resize or move of the
 * feature's data bounds. getHandle picks a Handle from a mouse position, and
 * directionFromHandleView maps it, according to the plot's view code, to a Direction saying which
 * data min or max to change. updateBounds then rewrites the feature's X, Y and, when present, T
 * limits from a cursor Position. processDrag chains these for a drag, taking the cursor from the
 * far corner of the plot's box. Drawing and hit-testing both read the feature's ix1Last, ix2Last,
 * iy1Last and iy2Last fields, so they agree on where the handles are.
 */
package nxm.sys.libg;

import java.awt.Color;
import java.awt.Graphics;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.lib.Position;
import nxm.sys.lib.Shell;

@InternalUseOnly("PROTOTYPE only - not for use")
public class ResizeBox
{
	/**
	 * Drawn handle radius in pixels. The hit radius sRadius is one larger and the tests are
	 * strict, so with sRadius 3 a click counts if it is within 2 pixels of a handle centre on each
	 * axis.
	 */
	static int hRadius = 2;
	static int sRadius = hRadius+1;
	/**
	 * Colour of the selection box; drawSelectedBox sets the graphics colour to the theme's cfg
	 * colour afterwards.
	 */
	static Color selColor = Color.WHITE;
	/**
	 * When true, updateBounds prints its direction and cursor position to standard output.
	 */
	private static boolean debugResizing = false;

	/** For testing purposes only */
	@InternalUseOnly("Public for testing purposes only")
	public static enum Handle {
		/**
		 * Nine grab points, eight around the box and MOVE at its centre, plus NONE when no handle
		 * is hit; cursorFromHandle builds cursor names from these strings.
		 */
		NONE("NONE"),
		NW("NW"),
		N("N"),
		NE("NE"),
		W("W"),
		E("E"),
		SW("SW"),
		S("S"),
		SE("SE"),
		MOVE("MOVE");
		
		private final String name;
		
		private Handle(String name) {
			this.name = name;
		}
		
		@Override
		public String toString() {
			return this.name;
		};
	}
	
	/** For testing purposes only */
	@InternalUseOnly("Public for testing purposes only")
	public static enum Direction {
		/**
		 * NEG means the minimum of that axis is moved and POS the maximum; MOVE shifts all bounds
		 * together.
		 */
		NONE("NONE"),
		NEGXY("NEGXY"),
		NEGY("NEGY"),
		POSXNEGY("POSXNEGY"),
		NEGX("NEGX"),
		POSX("POSX"),
		NEGXPOSY("NEGXPOSY"),
		POSY("POSY"),
		POSXY("POSXY"),
		MOVE("MOVE");
		
		private final String name;
		
		private Direction(String name) {
			this.name = name;
		}
		
		@Override
		public String toString() {
			return this.name;
		};
	}

	
	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private ResizeBox() {
	}
	
	/**
	 * Draws the rectangle, then a circle of diameter 2*hRadius at each corner, each edge midpoint
	 * and the centre, giving nine circles at the same points getHandle tests.
	 */
	static void drawSelectedBox (Feature f) {
		int ix1 = f.ix1Last;
		int ix2 = f.ix2Last;
		int iy1 = f.iy1Last;
		int iy2 = f.iy2Last;

		int idx = ix2 - ix1, idy = iy2 - iy1;
		Graphics gc = f.MP.gc;
		gc.setColor (selColor);

		int diameter = hRadius+hRadius;
		// Integer midpoints round down, e.g. ix1=10, ix2=15 gives midx=12.
		int midx = (ix2+ix1)/2;
		int midy = (iy2+iy1)/2;
		
		gc.drawRect (ix1, iy1, idx, idy);
		gc.drawOval (ix1-hRadius, iy1-hRadius, diameter, diameter);
		gc.drawOval (ix2-hRadius, iy1-hRadius, diameter, diameter);
		gc.drawOval (ix2-hRadius, iy2-hRadius, diameter, diameter);
		gc.drawOval (ix1-hRadius, iy2-hRadius, diameter, diameter);
		gc.drawOval (ix1-hRadius, midy-hRadius, diameter, diameter);
		gc.drawOval (ix2-hRadius, midy-hRadius, diameter, diameter);
		gc.drawOval (midx-hRadius, iy1-hRadius, diameter, diameter);
		gc.drawOval (midx-hRadius, iy2-hRadius, diameter, diameter);
		gc.drawOval (midx-hRadius, midy-hRadius, diameter, diameter);

		gc.setColor (f.MP.theme.cfg);
    }

	/** For testing purposes only */
	@InternalUseOnly("Public for testing purposes only")
	public static Handle getHandle (Feature f, int px, int py) {
		// The tests run in a fixed order and the first match wins, so on a small box overlapping
		// areas resolve to earlier handles. For example, with ix1=10, ix2=14 (midx=12) and py on
		// the top edge, px=11 lies in both NW and N and returns NW. MOVE is only returned when no
		// edge or corner matches.
		int ix1 = f.ix1Last;
		int ix2 = f.ix2Last;
		int iy1 = f.iy1Last;
		int iy2 = f.iy2Last;

		int midx = (ix2+ix1)/2;
		int midy = (iy2+iy1)/2;
		
		if (px > ix1-sRadius && px < ix1+sRadius && py > iy1-sRadius && py < iy1+sRadius)
			return Handle.NW;
		if (px > midx-sRadius && px < midx+sRadius && py > iy1-sRadius && py < iy1+sRadius)
			return Handle.N;
		if (px > ix2-sRadius && px < ix2+sRadius && py > iy1-sRadius && py < iy1+sRadius)
			return Handle.NE;

		if (px > ix1-sRadius && px < ix1+sRadius && py > midy-sRadius && py < midy+sRadius)
			return Handle.W;
		if (px > ix2-sRadius && px < ix2+sRadius && py > midy-sRadius && py < midy+sRadius)
			return Handle.E;

		if (px > ix1-sRadius && px < ix1+sRadius && py > iy2-sRadius && py < iy2+sRadius)
			return Handle.SW;
		if (px > midx-sRadius && px < midx+sRadius && py > iy2-sRadius && py < iy2+sRadius)
			return Handle.S;
		if (px > ix2-sRadius && px < ix2+sRadius && py > iy2-sRadius && py < iy2+sRadius)
			return Handle.SE;

		if (px > midx-sRadius && px < midx+sRadius && py > midy-sRadius && py < midy+sRadius)
			return Handle.MOVE;
		
		return Handle.NONE;
	}
	
	/** For testing purposes only */
	@InternalUseOnly("Public for testing purposes only")
	public static String cursorFromHandle (Handle handle) {
		// MOVE is returned unchanged, NONE becomes "Default", and any other handle becomes its
		// name plus "Resize", e.g. NE gives "NEResize".
		String handleName = handle.toString();
		if ("MOVE".equals(handleName))
			return handleName;
		if ("NONE".equals(handleName))
			return "Default";
		
		// concatenate direction string and "Resize"
		return handleName + "Resize";
	}
	
	/** For testing purposes only */
	@InternalUseOnly("Public for testing purposes only")
	public static Direction directionFromHandleView (Handle handle, int view){
		// The view code decides whether the axes are swapped and which axes are inverted.
		// bothInverse is tested before the single-axis cases so that a view inverted on both axes
		// is not handled as a single inversion. A view code that is in none of the predicate lists
		// is treated as a plain, non-inverted view. For example, view 5 is neither yx nor
		// inverted, so NW gives POSXNEGY.
		boolean yxView = isYXView(view);
		boolean xInverse = isInverseX(view);
		boolean yInverse = isInverseY(view);
		boolean bothInverse = xInverse && yInverse;

		switch (handle) {
			case NONE:
				return Direction.NONE;
			case NW:
				if (yxView){
					if (bothInverse)
						return Direction.POSXNEGY;
					if (xInverse)
						return Direction.POSXY;
					if (yInverse)
						return Direction.NEGXY;
					return Direction.NEGXPOSY;
				} else {
					if (bothInverse)
						return Direction.NEGXPOSY;
					if (xInverse)
						return Direction.NEGXY;
					if (yInverse)
						return Direction.POSXY;
					return Direction.POSXNEGY;
				}
			case N:
				if (yxView){
					if (yInverse)
						return Direction.NEGY;
			
					return Direction.POSY;
				} else {
					if (xInverse)
						return Direction.NEGX;
					return Direction.POSX;
				}
			case NE:
				if (yxView){
					if (bothInverse)
						return Direction.NEGXY;
					if (xInverse)
						return Direction.NEGXPOSY;
					if (yInverse)
						return Direction.POSXNEGY;
					return Direction.POSXY;
				} else {
					if (bothInverse)
						return Direction.NEGXY;
					if (xInverse)
						return Direction.NEGXPOSY;
					if (yInverse)
						return Direction.POSXNEGY;
					return Direction.POSXY;
				}
			case W:
				if (yxView){
					if (xInverse)
						return Direction.POSX;
					return Direction.NEGX;
				} else {
					if (yInverse)
						return Direction.POSY;
					return Direction.NEGY;
				}
			case E:
				if (yxView){
					if (xInverse)
						return Direction.NEGX;
					return Direction.POSX;
				} else {
					if (yInverse)
						return Direction.NEGY;
					return Direction.POSY;
				}
			case SW:
				if (yxView){
					if (bothInverse)
						return Direction.POSXY;
					if (xInverse)
						return Direction.POSXNEGY;
					if (yInverse)
						return Direction.NEGXPOSY;
					return Direction.NEGXY;
				} else {
					if (bothInverse)
						return Direction.POSXY;
					if (xInverse)
						return Direction.POSXNEGY;
					if (yInverse)
						return Direction.NEGXPOSY;
					return Direction.NEGXY;
				}
			case S:
				if (yxView){
					if (yInverse)
						return Direction.POSY;
					return Direction.NEGY;
				} else {
					if (xInverse)
						return Direction.POSX;
					return Direction.NEGX;
				}
			case SE:
				if (yxView){
					if (bothInverse)
						return Direction.NEGXPOSY;
					if (xInverse)
						return Direction.NEGXY;
					if (yInverse)
						return Direction.POSXY;
					return Direction.POSXNEGY;
				} else {
					if (bothInverse)
						return Direction.POSXNEGY;
					if (xInverse)
						return Direction.POSXY;
					if (yInverse)
						return Direction.NEGXY;
					return Direction.NEGXPOSY;
				}
			case MOVE:
				return Direction.MOVE;
		}
		return Direction.NONE;
	}

	/**
	 * Converts the screen handle to a data-space direction for the given view, then applies it.
	 */
	static void updateBounds (Feature f, Handle handle, Position curr, int view) {
		Direction direction = directionFromHandleView(handle, view);
		updateBounds(f, direction, curr);
	}
	
	/** For testing purposes only */
	@InternalUseOnly("Public for testing purposes only")
	public static void updateBounds (Feature f, Direction direction, Position curr) {
		// T limits are changed only when the feature's table has a "DT" entry. A T limit moves
		// with the Y limit of the same sign, while X-only directions leave T alone. Each NEG case
		// replaces the minimum with the cursor value and keeps the maximum; each POS case does the
		// reverse. NONE leaves the feature unchanged.
		boolean featHasT = f.toTable().containsKey("DT");
		if (debugResizing) {
			System.out.println("ResizeBox.updateBounds debug information");
			if (featHasT)
				System.out.println("    feature has T");
			System.out.println("    direction:" + direction);
			System.out.println("    resize box corner / cursor position:" + curr);
		}
		
		switch (direction){
			
			case NONE:
				// do nothing
				break;
			case NEGXY:
				f.setXMinMax(curr.x, f.getXMax());
				f.setYMinMax(curr.y, f.getYMax());
				if (featHasT)
					f.setTMinMax(curr.t, f.getTMax());
				break;
			case NEGY:
				f.setYMinMax(curr.y, f.getYMax());
				if (featHasT)
					f.setTMinMax(curr.t, f.getTMax());
				break;
			case POSXNEGY:
				f.setXMinMax(f.getXMin(), curr.x);
				f.setYMinMax(curr.y, f.getYMax());
				if (featHasT)
					f.setTMinMax(curr.t, f.getTMax());
				break;
			case NEGX:
				f.setXMinMax(curr.x, f.getXMax());
				break;
			case POSX:
				f.setXMinMax(f.getXMin(), curr.x);
				break;
			case NEGXPOSY:
				f.setXMinMax(curr.x, f.getXMax());
				f.setYMinMax(f.getYMin(), curr.y);
				if (featHasT)
					f.setTMinMax(f.getTMin(), curr.t);
				break;
			case POSY:
				f.setYMinMax(f.getYMin(), curr.y);
				if (featHasT)
					f.setTMinMax(f.getTMin(), curr.t);
				break;
			case POSXY:
				f.setXMinMax(f.getXMin(), curr.x);
				f.setYMinMax(f.getYMin(), curr.y);
				if (featHasT)
					f.setTMinMax(f.getTMin(), curr.t);
				break;
			case MOVE:
				// translation
				double xShift = curr.x - f.getX();
				double yShift = curr.y - f.getY();
				double tShift = curr.t - f.getT();

				f.setXMinMax(f.getXMin()+xShift, f.getXMax()+xShift);
				f.setYMinMax(f.getYMin()+yShift, f.getYMax()+yShift);
				if (featHasT)
					f.setTMinMax(f.getTMin()+tShift, f.getTMax()+tShift);
				break;
		}
	}

	/**
	 * Returns -2 after a warning if the plot is neither a standard XY view nor a LatLon view, and
	 * 1 after updating. The box is reformed before its far corner is converted to a data Position
	 * and used as the cursor.
	 */
	static int processDrag (Feature elasticFeature, Handle elasticHandle) {
		MPlot MP = elasticFeature.MP;
		if (! (MP.isStandardXYView() || MP.isLatLonView() ) ) {
			Shell.warning ("Resizing of elastic features is only supported in standard XY and LAtLon views");
			return -2;
		}
		MBox box = MP.box;
		box.reform();
		updateBounds(elasticFeature, elasticHandle, MP.getPosition(box.x+box.w, box.y+box.h), MP.view);
		return 1;
	}
	
	/**
	 * True for view codes 1 through 8, 11 and 14; these are the same codes the three predicates
	 * below distinguish.
	 */
	public static boolean isSupportedView(int view) {
		return view == 8 || view == 4 || view == 6 || view == 2 ||
			view == 7 ||  view == 3 ||view == 5 || view == 1 || 
			view == 11 || view == 14;
		
	}
	
	/**
	 * Views 3, 4, 6 and 8 invert X; 4 and 8 also appear in isInverseY, so they count as both
	 * inverted.
	 */
	static boolean isInverseX(int view) {
		return view == 8 || view == 4 || view == 6 || view == 3;
	}

	/**
	 * Views 2, 4, 7 and 8 invert Y.
	 */
	static boolean isInverseY(int view) {
		return view == 8 || view == 4 || view == 2 || view == 7;
	}
	
	/**
	 * Views 1 to 4, 11 and 14 take the yx branch in directionFromHandleView.
	 */
	static boolean isYXView(int view) {
		return view == 4 || view == 2 || view == 3 || view == 1 
				|| view == 11 || view == 14;
	}
}
