/*
 * Small working replacement for the Nokia UI API's FullCanvas, which no package registry serves:
 * a MIDP 2.0 Canvas that puts itself in full-screen mode. Only what the game uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
