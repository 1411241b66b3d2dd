/*
 * Small working replacement for the Nokia UI API's DirectGraphics, which no package registry serves:
 * drawImage draws the whole image flipped (8192 horizontal, 16384 vertical, both for 24576) with
 * MIDP 2.0 drawRegion and its mirror transforms.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;

	private final Graphics graphics;

	DirectGraphics(Graphics graphics)
	{
		this.graphics = graphics;
	}

	public void drawImage(Image image, int x, int y, int anchor, int manipulation)
	{
		int transform = Sprite.TRANS_NONE;
		// Rotation in manipulation is ignored here, unlike Nokia's DirectGraphics, which also
		// rotates.
		switch (manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL))
		{
		case FLIP_HORIZONTAL:
			transform = Sprite.TRANS_MIRROR;
			break;
		case FLIP_VERTICAL:
			transform = Sprite.TRANS_MIRROR_ROT180;
			break;
		case FLIP_HORIZONTAL | FLIP_VERTICAL:
			transform = Sprite.TRANS_ROT180;
			break;
		default:
			break;
		}
		this.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}
}
