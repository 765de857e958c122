// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves:
// DirectGraphics drawn through MIDP 2.0 Graphics.drawRegion and the Sprite transforms.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils
{
	private DirectUtils()
	{
	}

	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation)
			{
				// Any other manipulation draws untransformed here, unlike Nokia's API.
				int transform = Sprite.TRANS_NONE;
				if(manipulation == FLIP_HORIZONTAL)
				{
					transform = Sprite.TRANS_MIRROR;
				} else
				if(manipulation == FLIP_VERTICAL)
				{
					transform = Sprite.TRANS_MIRROR_ROT180;
				} else
				if(manipulation == ROTATE_180)
				{
					transform = Sprite.TRANS_ROT180;
				}
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
			}
		};
	}
}
