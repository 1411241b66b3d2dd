package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import cn.com.garrevel.GameMIDlet;

/**
 * The billing settings from the descriptor (SMS-Billing-Code&lt;id&gt;: "number,content"), and the
 * font, screen size and arrows of the billing panel's text view.
 */
public final class AppConfig {
	public static String smsNumber;
	public static String smsContent;
	public static Font font = Fonts.defaultFont;
	public static int screenWidth = 320;
	public static int screenHeight = 240;

	public static String getProperty(String name) {
		return GameMIDlet.instance.getAppProperty(name);
	}

	/** A missing value leaves number 0 and no content. */
	public static void loadSmsInfo(String value) {
		smsNumber = "0";
		smsContent = "";
		if (value == null) {
			return;
		}
		int comma = value.indexOf(',');
		// Without a comma the whole value is the number. " a , b " gives "a" and "b".
		smsNumber = (comma < 0 ? value : value.substring(0, comma)).trim();
		smsContent = comma < 0 ? "" : value.substring(comma + 1).trim();
	}

	/** A w x h triangle with its tip at (x, y), pointing up for dir 1 and down for dir 2. */
	public static void drawArrow(Graphics g, int x, int y, int w, int h, int dir) {
		// base is h below the tip for dir 1 and h above it otherwise, so any dir but 1 points
		// down.
		int base = dir == 1 ? y + h : y - h;
		g.fillTriangle(x, y, x - w, base, x + w, base);
	}
}
