package nxm.sys.libg;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import nxm.sys.lib.Position;

public class ResizeBoxTest
{
	/**
	 * 101 pixels give pixels 0..100, so each pixel is exactly one unit over 0..100.
	 */
	private final BufferedImage image = new BufferedImage (101, 101, BufferedImage.TYPE_INT_RGB);

	/** A plot 101 pixels square over 0..100 in X and Y, so a pixel is one unit of data. */
	private MPlot plot (int view, Feature... features)
	{
		MPlot plot = new MPlot (view, 0, 100, 0, 100);
		plot.setSize (101, 101);
		for (Feature f : features) {
			// feature() makes features with no plot; draw needs MP, so it is set before paint.
			f.MP = plot;
			plot.features.add (f);
		}
		// The paint sets each feature's last drawn box, which selection by press uses.
		plot.paint (image.getGraphics ());
		return plot;
	}

	/** X 30..70, Y 40..60, and T 45..55 when withT. */
	private static Feature feature (boolean withT)
	{
		Map<String, Double> table = new HashMap<> (Map.of ("X", 50.0, "DX", 40.0, "Y", 50.0, "DY", 20.0));
		if (withT)
			table.putAll (Map.of ("T", 50.0, "DT", 10.0));
		return new Feature (null, table);
	}

	private static void mouse (MPlot plot, int id, int x, int y)
	{
		plot.dispatchEvent (new MouseEvent (plot, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	private void drag (MPlot plot, int fromX, int fromY, int toX, int toY)
	{
		mouse (plot, MouseEvent.MOUSE_PRESSED, fromX, fromY);
		mouse (plot, MouseEvent.MOUSE_DRAGGED, toX, toY);
		mouse (plot, MouseEvent.MOUSE_RELEASED, toX, toY);
		// The repaint moves the last drawn box to the new bounds before the next press.
		plot.paint (image.getGraphics ());
	}

	private static String bounds (Feature f)
	{
		return f.getXMin () + ".." + f.getXMax () + ", " + f.getYMin () + ".." + f.getYMax ();
	}

	@Test
	public void draggingAHandleResizesAsTheViewSaysAndMoveKeepsTheExtent ()
	{
		// View 1: X across, Y up. The NW corner is at pixel (30, 40): NEGXPOSY moves X min and Y max.
		Feature f = feature (false);
		MPlot plot = plot (1, f);
		// Pixel (50, 50) is inside the box at pixels 30..70 across and 40..60 down, so the press
		// selects the feature.
		mouse (plot, MouseEvent.MOUSE_PRESSED, 50, 50);
		assertEquals (f, plot.selected);
		plot.paint (image.getGraphics ());
		assertEquals (ResizeBox.Direction.NEGXPOSY, ResizeBox.directionFromHandleView (ResizeBox.Handle.NW, 1));
		// A move of (-10, -10) pixels takes X min from 30 to 20 and Y max from 60 to 70.
		drag (plot, 30, 40, 20, 30);
		assertEquals ("20.0..70.0, 40.0..70.0", bounds (f));
		// A centre drag of (+15, +5) pixels shifts X by +15 and Y by -5, since pixel y grows
		// downward.
		drag (plot, 45, 45, 60, 50);
		assertEquals ("35.0..85.0, 35.0..65.0", bounds (f));
		// Released outside the plot, the SE corner stops at its edge.
		drag (plot, 85, 65, 150, 150);
		assertEquals ("35.0..100.0, 0.0..65.0", bounds (f));

		// View 5: Y across, X up. The NW corner is at pixel (40, 30): POSXNEGY moves X max and Y min.
		f = feature (false);
		plot = plot (5, f);
		// The feature is selected directly instead of by a press.
		plot.selected = f;
		assertEquals (ResizeBox.Direction.POSXNEGY, ResizeBox.directionFromHandleView (ResizeBox.Handle.NW, 5));
		// Here X maps to pixel y 100 - x, so the -10 move up raises X max from 70 to 80, and -5
		// across lowers Y min from 40 to 35.
		drag (plot, 40, 30, 35, 20);
		assertEquals ("30.0..80.0, 35.0..60.0", bounds (f));
	}

	@Test
	public void theSelectedFeatureIsDrawnWithItsHandles ()
	{
		Feature f = feature (false);
		MPlot plot = plot (1, f);
		plot.selected = f;
		plot.paint (image.getGraphics ());
		// The centre handle's left edge, and the top edge, are drawn in the selection colour.
		assertEquals (Color.WHITE.getRGB (), image.getRGB (50 - 2, 50));
		assertEquals (Color.WHITE.getRGB (), image.getRGB (40, 40));
		// Inside the box, away from the handle, the background stays black.
		assertEquals (Color.BLACK.getRGB (), image.getRGB (45, 50));
	}

	@Test
	public void dragIsRefusedInAViewThatIsNotStandardXYOrLatLon ()
	{
		Feature f = feature (false);
		MPlot plot = plot (11, f);
		// The box is given a width, so an accepted drag would change X. View 11 is neither
		// standard XY (1..8) nor lat/lon (14).
		plot.box.w = -10;
		assertEquals (-2, ResizeBox.processDrag (f, ResizeBox.Handle.NW));
		assertEquals ("30.0..70.0, 40.0..60.0", bounds (f));
	}

	@Test
	public void timeMovesOnlyOnAFeatureWithDT ()
	{
		Feature f = feature (false);
		// The Position's t of 90 does not add T to a feature that has no DT.
		ResizeBox.updateBounds (f, ResizeBox.Handle.NW, new Position (20, 70, 90), 1);
		assertEquals ("20.0..70.0, 40.0..70.0", bounds (f));
		assertEquals (false, f.toTable ().containsKey ("T"));

		f = feature (true);
		// With DT present, NW takes T max to t (90), and T min stays 45.
		ResizeBox.updateBounds (f, ResizeBox.Handle.NW, new Position (20, 70, 90), 1);
		assertEquals (45.0, f.getTMin (), 0);
		assertEquals (90.0, f.getTMax (), 0);
	}
}
