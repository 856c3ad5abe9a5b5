import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;

import nxm.sys.libg.Feature;
import nxm.sys.libg.MPlot;

/**
 * Opens a plot with one feature. Click the feature to select it, then drag one of its handles to
 * resize it, or the centre handle to move it. The first argument, if given, is the view code.
 */
public class ResizeBoxExample
{
	public static void main (String[] args)
	{
		// The view code defaults to 1, with X across and Y up.
		int view = (args.length > 0) ? Integer.parseInt (args[0]) : 1;
		MPlot plot = new MPlot (view, 0, 100, 0, 50);
		// The box is centred at (50, 25), 40 wide and 20 high: X 30..70, Y 15..35.
		plot.features.add (new Feature (plot, Map.of ("X", 50.0, "DX", 40.0, "Y", 25.0, "DY", 20.0)));
		Frame frame = new Frame ("ResizeBox example, view " + view);
		frame.add (plot);
		frame.setSize (640, 400);
		frame.addWindowListener (new WindowAdapter () {
			@Override
			public void windowClosing (WindowEvent e) { System.exit (0); }
		});
		frame.setVisible (true);
	}
}
