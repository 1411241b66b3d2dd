package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Text layout holding wrapped lines. Used for game news display.
 */
public final class TextLayout {
    public final short width;
    public final Font font;
    public String[] lines = null;

    public TextLayout(int width, int height, Font font) {
        // The width argument is ignored: every layout wraps at 300 px, and height is unused.
        this.width = 300;
        this.font = font;
    }
}
