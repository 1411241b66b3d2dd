/*
 * Word-wraps text into rows no wider than 125 pixels and draws them in a clipped box that scrolls
 * vertically by 5 pixels per key press, with a scrollbar when the rows are taller than the box.
 * Text comes either straight from a string or from a TokenReader whose first token gives the
 * number of text blocks to wrap in turn. Both paths fill the buffer through buildLines and then
 * copy it into the rows array that paint and scroll use.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextScroller {
    private int width = 125;
    private int height;
    private String[] rows;
    private int offsetY;
    private int rowHeight;
    private int visible;
    private TokenReader reader;
    private Vector buffer;

    public TextScroller(int left, int height, String source, byte mode) {
        this.height = height;
        this.rowHeight = Fonts.defaultFont.getHeight();
        // Two rows more than fully fit, which covers the partly shown rows at both edges when
        // offsetY is not a multiple of rowHeight.
        this.visible = height / this.rowHeight + 2;
        this.reader = new TokenReader(source);
        this.parseBlock();
    }

    public TextScroller(int left, int top, String text) {
        this.height = 110;
        this.rowHeight = Fonts.defaultFont.getHeight();
        this.visible = this.height / this.rowHeight + 2;
        this.setText(text);
    }

    private void setText(String text) {
        this.buffer = new Vector();
        this.buildLines(text);
        this.rows = new String[this.buffer.size()];

        for (int index = 0; index < this.rows.length; index++) {
            this.rows[index] = (String)this.buffer.elementAt(index);
        }
    }

    private void parseBlock() {
        this.buffer = new Vector();

        try {
            // the first token holds the number of text blocks that follow
            int count = Integer.parseInt(this.reader.nextToken());

            while (count > 0) {
                this.buildLines(this.reader.nextToken());
                count--;
            }

            this.rows = new String[this.buffer.size()];

            for (int index = 0; index < this.rows.length; index++) {
                this.rows[index] = (String)this.buffer.elementAt(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Grows the current line one char at a time. A line ends when its width would reach 125, or
     * when the next char is '\n', which then starts the next line. The last piece is always added
     * after the loop, so empty text yields one empty row.
     */
    private void buildLines(String text) {
        char[] chars = new char[text.length()];
        String line = null;
        int start = 0;
        int length = 0;
        text.getChars(0, chars.length, chars, 0);

        int index;
        for (index = 0; index < chars.length; index++) {
            length++;
            if (Fonts.defaultFont.charsWidth(chars, start, length) < this.width) {
                if (start + length >= chars.length || chars[start + length] != '\n') {
                    continue;
                }

                line = new String(chars, start, length);
                if (start + length == chars.length) {
                    break;
                }

                start += length;
                length = 0;
            } else {
                line = new String(chars, start, length - 1);
                start += length - 1;
                length = 0;
                // The char that overflowed is examined again as the first char of the new line.
                index--;
            }

            this.buffer.addElement(line);
        }

        line = new String(chars, start, length);
        this.buffer.addElement(line);
    }

    public final void paint(Graphics graphics, int x, int y) {
        if (this.rows.length * this.rowHeight - this.height > 0) {
            graphics.setColor(13158);
            graphics.fillRect(x + this.width + 4, y, 2, this.height);
            graphics.setColor(5961462);
            // Thumb height is height squared over content height, and its top moves from 0 to
            // height minus thumb as offsetY goes from 0 to its maximum. For example, a height of
            // 110 and 320 px of rows give a 37 px thumb, and offsetY 105 of 210 puts it 36 px
            // down.
            graphics.fillRect(
                    x + this.width + 3,
                    y
                            + this.offsetY
                            * (this.height - this.height * this.height / (this.rows.length * this.rowHeight))
                            / (this.rows.length * this.rowHeight - this.height),
                    4, this.height * this.height / (this.rows.length * this.rowHeight)
            );
        }

        graphics.setColor(255, 255, 255);
        graphics.setClip(x, y, this.width, this.height);
        // Drawing starts at the first row touched by offsetY and shifts up by the remainder, so
        // the view scrolls per pixel.
        int firstRow = this.offsetY / this.rowHeight;

        for (int row = 0; row < this.visible; row++) {
            if (row + firstRow < this.rows.length) {
                graphics.drawString(this.rows[row + firstRow], x, y - (this.offsetY - firstRow * this.rowHeight) + row * this.rowHeight, 20);
            }
        }

        graphics.setClip(0, 0, 320, 240);
    }

    /**
     * Each key mask moves the view 5 pixels. offsetY is kept between 0 and content height minus
     * box height, and stays 0 when all rows fit.
     */
    public final void scroll() {
        if (KeyState.wasKeyPressed(1028)) {
            this.offsetY -= 5;
            if (this.offsetY <= 0) {
                this.offsetY = 0;
            }
        }

        if (KeyState.wasKeyPressed(2304)) {
            this.offsetY += 5;
            if (this.rows.length * this.rowHeight - this.height > 0) {
                if (this.offsetY > this.rows.length * this.rowHeight - this.height) {
                    this.offsetY = this.rows.length * this.rowHeight - this.height;
                }
            } else {
                this.offsetY = 0;
            }
        }
    }
}
