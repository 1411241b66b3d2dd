/*
 * The small plain system font that the menus and prompts draw text with.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The game's text font.
 */
public final class Fonts {
	public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}
