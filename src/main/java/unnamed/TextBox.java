package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** Text display area */
public final class TextBox {
	/** Visible viewport width (in pixels) */
	private int viewWidth = 310;
	/** Visible viewport height (in pixels) */
	private int viewHeight = 210;
	/** Individual strings to display */
	private String lines[];
	/** Height of one line (in pixels) */
	private int lineHeight = Fonts.defaultFont.getHeight();
	/** Maximum visible lines to display */
	private int visibleLines = viewHeight / lineHeight + 2;
	/** Lines list (internal) */
	private Vector wrappedLines;
	
	public TextBox(final int width, final int height) {
	}
	
	/**
	 * Translates a character array into separate strings to display
	 * so that no line is any wider than the viewport.
	 * @param text The text to parse
	 */
	public final void wrap(final String text) {
		wrappedLines = new Vector();
		char[] data = new char[text.length()];
		int i, line, word;
		line = word = 0;
		
		text.getChars(0, data.length, data, 0);
		
		for (i=0; i<data.length; i++) {
			line++;
			
			// Width is measured from the current line start; once it reaches the viewport, the
			// last character is dropped and re-read as the start of the next line.
			if (Fonts.defaultFont.charsWidth(data, word, line) >= viewWidth) {
				final String wrapped = new String(data, word, line-1);
				word += (line-1); line = 0;
				// Stepping i back re-reads the character that overflowed so it begins the new
				// line.
				wrappedLines.addElement(wrapped); i--;
			}
		}
		
		// The remainder after the last break becomes the final line; empty text yields no lines.
		if (data.length > 0) {
			final String wrapped = new String(data, word, line);
			wrappedLines.addElement(wrapped);
		}
		
		final int nElements = wrappedLines.size();
		lines = new String[nElements];
		
		for (i=0; i<lines.length; i++)
			lines[i] = (String) wrappedLines.elementAt(i);
	}
	
	public final void paint(final Graphics g, int x, int y, final int vScroll) {
		if (lines != null) {
			g.setColor(0xFFFFFF);
			g.setClip(5, 100, viewWidth, viewHeight);
			
			// Scrolling is not applied; drawing always starts at the first line
			final int startLine = 0 / lineHeight;
			
			for (int i=0; i<visibleLines; i++) {
				if (i+startLine < lines.length)
					g.drawString(lines[i + startLine], 5, 100 - (0 - (startLine * lineHeight)) + (i * lineHeight), Graphics.TOP|Graphics.LEFT);
			}
			
			// Restores the full 320x240 clip so later drawing is not cut to the text area.
			g.setClip(0, 0, 320, 240);
		}
	}
}
