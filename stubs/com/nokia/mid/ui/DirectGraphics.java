// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves:
// the image manipulations that the game draws with.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;
	public static final int ROTATE_180 = 180;

	public void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
