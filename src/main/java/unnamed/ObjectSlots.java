/*
 * Holds four object slots, each with an optional image, plus a static helper that splits strings
 * into lines by measured font width.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class ObjectSlots {

    Object[] slots;
    Image[] slotImages;

    /**
     * Leaves both arrays null, so setSlot throws until they are created.
     */
    public ObjectSlots() {
    }

    /**
     * Sums character widths and cuts a line as soon as the running width reaches maxWidth. The
     * character that crosses the limit stays on the current line, so a line can be wider than
     * maxWidth. With characters 6 wide and maxWidth 10, two characters make 12 and form a line.
     * Empty strings add no line, and breaks ignore word boundaries.
     */
    public static final String[] wrapText(String[] texts, Font font, int maxWidth) {
        int size;
        Vector lines = new Vector();
        for (int i = 0; i < texts.length; i++) {
            int pos = 0;
            int w = 0;
            int limit = 0;
            String text = texts[i];
            int textLen = text.length();
            while (pos < textLen) {
                w += font.charWidth(text.charAt(pos++));
                if (w >= maxWidth) {
                    lines.addElement(text.substring(limit, pos));
                    limit = pos;
                    w = 0;
                }
            }
            if (limit < pos) {
                lines.addElement(text.substring(limit, pos));
            }
        }
        String[] result = new String[size = lines.size()];
        int i = 0;
        while (i < size) {
            result[i] = (String) lines.elementAt(i);
            i++;
        }
        return result;
    }
    public ObjectSlots(int i) {
        slots = new Object[4];
        slotImages = new Image[4];

    }

    public void setSlot(int i, Object object) {
        slots[i] = object;
        // Clears any image that was stored earlier for this slot.
        slotImages[i] = null;
    }

    public void setSlotWithImage(int i, Object object, Image image) {
        slots[i] = object;
        slotImages[i] = image;
    }
}
