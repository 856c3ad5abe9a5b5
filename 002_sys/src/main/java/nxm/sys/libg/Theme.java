package nxm.sys.libg;

import java.awt.Color;

/** A plot's colours. */
public class Theme
{
	/** Background. */
	public Color cbg = Color.BLACK;
	/** Foreground. */
	public Color cfg = Color.GREEN;
}
