/*
 * Splits a string into lines that fit a box width, stores each line as a start and end offset
 * pair, and draws the visible window of lines with an optional scrollbar. setText lays the text
 * out once at full width. When more lines result than fit the height, it lays the text out again,
 * narrower by padding, so the scrollbar fits beside it. scroll moves firstLine one line at a time
 * and updates atEnd to show whether the last line is in view, and paint reads firstLine,
 * visibleLines and lineOffsets to draw.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class WrappedText {
    private int padding;
    private int trackHeight;
    private int margin;
    private int thumbWidth;
    private int thumbHeight;
    /**
     * Static and set by every constructor from AppConfig.font, so all instances share one line
     * height.
     */
    private static int lineHeight;
    private String text;
    private int x;
    private int y;
    private int width;
    private int textWidth;
    private int boxHeight;
    private boolean scrollable;
    private int topOffset;
    private int align;
    private int lineSpacing;
    int firstLine;
    int lineCount;
    int visibleLines;
    private int[] lineOffsets;
    boolean atEnd;
    private int bgColor;
    private int barColor;

    public WrappedText(byte mode) {
        this.padding = 4;
        this.trackHeight = 0;
        this.margin = 7;
        // Computed from the first padding and margin values, so both constructors give 2 by 5
        // pixel arrows, even though the no-arg one then raises padding and margin to 8.
        this.thumbWidth = this.padding - 2;
        this.thumbHeight = this.margin - 2;
        this.text = null;
        this.scrollable = false;
        this.topOffset = 0;
        this.visibleLines = 0;
        this.lineOffsets = null;
        this.atEnd = false;
        this.bgColor = 16777215;
        this.barColor = 16711680;
        lineHeight = AppConfig.font.getHeight() + 1;
    }

    public WrappedText() {
        this.padding = 4;
        this.trackHeight = 0;
        this.margin = 7;
        this.thumbWidth = this.padding - 2;
        this.thumbHeight = this.margin - 2;
        this.text = null;
        this.scrollable = false;
        this.topOffset = 0;
        this.visibleLines = 0;
        this.lineOffsets = null;
        this.atEnd = false;
        this.bgColor = 16777215;
        this.barColor = 16711680;
        this.padding = 8;
        this.margin = 8;
        lineHeight = AppConfig.font.getHeight() + 1;
    }

    /**
     * Up moves one line back and clears atEnd. Down moves on only while lines remain below the
     * window, and sets atEnd once the last line becomes visible. At either limit nothing changes.
     */
    public final void scroll(boolean up) {
        if (up) {
            if (this.firstLine > 0) {
                this.firstLine--;
                this.atEnd = false;
                if (this.firstLine <= 0) {
                    return;
                }
            }
        } else if (this.firstLine + this.visibleLines < this.lineCount) {
            this.firstLine++;
            if (this.firstLine + this.visibleLines < this.lineCount) {
                this.atEnd = false;
                return;
            }

            this.atEnd = true;
        }
    }

    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
        int lineY = this.y + this.topOffset;
        int lineX = 5;
        // Align bit 1 centers the text block in the box and each line within the block; bit 4 puts
        // lines at x; otherwise lines start at x = 5.
        if ((this.align & 1) != 0) {
            lineX = this.x + (this.width - this.textWidth) / 2;
        }

        if ((this.align & 4) != 0) {
            lineX = this.x;
        }

        for (int line = this.firstLine; line < this.firstLine + this.visibleLines && line < this.lineCount; line++) {
            // lineOffsets holds pairs, with the start at 2 * line and the exclusive end at 2 *
            // line + 1.
            String part = this.text.substring(this.lineOffsets[line << 1], this.lineOffsets[(line << 1) + 1]);
            int partWidth = AppConfig.font.stringWidth(part);
            graphics.drawString(part, lineX + ((this.align & 1) != 0 ? (this.textWidth - partWidth) / 2 : 0), lineY, 20);
            lineY += lineHeight + this.lineSpacing;
        }

        if (this.scrollable && this.lineCount > 0) {
            int barRight = this.x + this.width + this.padding - 1;
            int barTop = this.y;
            int barHeight = this.boxHeight;
            // Thumb start and size are percentages of the line count. For example, 20 lines with 5
            // visible and firstLine 10 give start 51 and size 25. With a 100 px box and margin 8,
            // the 84 px track then places the thumb 42 px down and makes it 21 px long.
            int thumbStart = this.firstLine * 100 / this.lineCount + 1;
            int thumbSize = this.visibleLines * 100 / this.lineCount;
            int barX = barRight - this.padding;
            this.trackHeight = barHeight;
            graphics.setClip(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
            int savedColor = graphics.getColor();
            graphics.setColor(this.bgColor);
            graphics.fillRect(barX, barTop, this.padding, barHeight);
            graphics.setColor(this.barColor);
            int arrowX = barX + this.padding / 2;
            AppConfig.drawArrow(graphics, arrowX, barTop + 2, this.thumbWidth, this.thumbHeight, 1);
            AppConfig.drawArrow(graphics, arrowX, barTop + barHeight - 2, this.thumbWidth, this.thumbHeight, 2);

            // thumb position and size are given in percent of the track
            int arrowColor = graphics.getColor();
            int track = this.trackHeight - (this.margin << 1);
            int thumbY = barTop + this.margin + Math.max(1, thumbStart * track / 100);
            int thumbLength = thumbSize * track / 100;
            // A thumb that rounds to 0 is drawn 2 px long, and one longer than the track is cut to
            // the track length.
            if (thumbLength == 0) {
                thumbLength = 2;
            } else if (thumbLength > track) {
                thumbLength = track;
            }

            graphics.setColor(0);
            graphics.fillRect(barX + 1, thumbY, this.padding - 1, thumbLength);
            graphics.setColor(arrowColor);
            graphics.setColor(this.bgColor);
            graphics.drawRect(barX, barTop, this.padding, barHeight);
            graphics.setColor(0);
            int lineAt = barTop + this.margin + 1;
            graphics.drawLine(barX, lineAt, barX + this.padding, lineAt);
            lineAt = barTop + this.trackHeight - this.margin - 1;
            graphics.drawLine(barX, lineAt, barX + this.padding, lineAt);
            graphics.setColor(savedColor);
        }
    }

    /**
     * A scrollable layout restarts at firstLine 0, with the bar drawn in the padding width taken
     * from the right side of the box.
     */
    public final void setText(String text, int x, int y, int width, int height, int align) {
        this.scrollable = false;
        this.layoutText(text, x, y, width, height, align);
        this.atEnd = true;
        if (this.visibleLines < this.lineCount) {
            this.atEnd = false;
            this.scrollable = true;
            this.layoutText(text, x, y, width - this.padding, height, align);
        }
    }

    private void layoutText(String text, int x, int y, int width, int height, int align) {
        this.text = text;
        this.x = x;
        this.y = y;
        this.width = width;
        this.textWidth = 0;
        this.boxHeight = height;
        this.align = align;
        this.lineCount = 0;
        this.firstLine = 0;
        this.lineSpacing = 1;
        // Counts how many lines of lineHeight + 1 fit the height, which is the same step paint
        // uses between lines.
        this.visibleLines = height / (lineHeight + 1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int index = 0;
        int lineWidth = 0;
        int lineStart = 0;
        int maxWidth = 0;

        // writes a start and an end offset for every line
        try {
            while (index < text.length()) {
                int charWidth = AppConfig.font.charWidth(text.charAt(index));
                char current = text.charAt(index);
                // A newline char ends the line and is left out of it.
                int isBreak = current != '\n' && current != '\r' ? 0 : 1;
                int skip = 0;
                // a literal backslash followed by 'n' also breaks the line
                if (index + 1 < text.length() && current == '\\' && text.charAt(index + 1) == 'n') {
                    skip = 1;
                    isBreak = 1;
                }

                if ((lineWidth += charWidth) <= this.width && isBreak == 0) {
                    index++;
                    continue;
                }

                out.writeInt(lineStart);
                if (isBreak != 0) {
                    out.writeInt(index);
                    index++;
                    if (index < text.length()) {
                        char next = text.charAt(index);
                        // A CR LF or LF CR pair counts as one break, but two equal chars such as
                        // LF LF give an empty line between them.
                        if (current != next && (next == '\r' || next == '\n')) {
                            index++;
                        }
                    }

                    // skip steps over the 'n' of a backslash-n pair.
                    index += skip;
                } else {
                    lineWidth -= charWidth;
                    // The line ends before the overflow char, which starts the next line; a char
                    // wider than the box still takes a line of its own.
                    if (index == lineStart) {
                        lineWidth += charWidth;
                        index++;
                    }
                    out.writeInt(index);
                }

                if (lineWidth > maxWidth) {
                    maxWidth = lineWidth;
                }

                lineWidth = 0;
                lineStart = index;
            }

            // A last line without a break is written here, so text ending in a break adds no empty
            // line after it.
            if (lineWidth > 0) {
                out.writeInt(lineStart);
                out.writeInt(text.length());
            }
        } catch (Exception e) {
        }

        // Each offset takes 4 bytes, so the stream length divided by 4 gives the offset count, and
        // half of that gives the line count.
        byte[] data = bytes.toByteArray();
        this.lineOffsets = new int[data.length / 4];
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

        try {
            for (int offset = 0; offset < data.length / 4; offset++) {
                this.lineOffsets[offset] = in.readInt();
            }

            this.lineCount = this.lineOffsets.length / 2;
        } catch (Exception e) {
            this.lineOffsets = null;
        }

        int shownLines = this.visibleLines;
        if ((align & 2) != 0 && shownLines > this.lineCount) {
            shownLines = this.lineCount;
        }

        // Centers the lines vertically; with align bit 2, only the lines that exist count. For
        // example, a height of 100 with lineHeight 13 fits 7 lines, and 3 lines give a topOffset
        // of (100 - 42 + 1) / 2 = 29 instead of 1.
        this.topOffset = (height - shownLines * (lineHeight + 1) + 1) / 2;
        // textWidth, which paint uses for centering, is the widest line, or the box width when
        // nothing was measured or a line was wider.
        if (maxWidth == 0 || maxWidth > this.width) {
            maxWidth = this.width;
        }

        this.textWidth = maxWidth;
    }
}
