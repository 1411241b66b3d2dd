package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class ObjectSlots {

    Object[] slots;
    Image[] slotImages;

    public ObjectSlots() {
    }

    /**
     * This breaks each string after the character that brings the line width to maxWidth or more.
     * As a result, a line can slightly exceed maxWidth by its last character. Empty strings
     * produce no line, and a null element throws.
     */
    public static final String[] wrapText(String[] texts, Font font, int maxWidth) {
        int size;
        int j = maxWidth;
        Font font2 = font;
        String[] _array = texts;
        Vector lines = new Vector();
        for (int i = 0; i < _array.length; i++) {
            int pos = 0;
            int w = 0;
            int limit = 0;
            String _textObj = _array[i];
            int textLen = _textObj.length();
            while (pos < textLen) {
                w += font2.charWidth(_textObj.charAt(pos++));
                if (w >= j) {
                    lines.addElement(_textObj.substring(limit, pos));
                    limit = pos;
                    w = 0;
                }
            }
            if (limit < pos) {
                lines.addElement(_textObj.substring(limit, pos));
            }
        }
        String[] _lines = new String[size = lines.size()];
        int i = 0;
        while (i < size) {
            _lines[i] = (String) lines.elementAt(i);
            i++;
        }
        return _lines;
    }
    /**
     * The argument is ignored; there are always four slots.
     */
    public ObjectSlots(int i) {
        slots = new Object[4];
        slotImages = new Image[4];

    }

    /**
     * Clearing the image keeps a stale picture from staying paired with the new object.
     */
    public void setSlot(int i, Object object) {
        slots[i] = object;
        slotImages[i] = null;
    }

    public void setSlotWithImage(int i, Object object, Image image) {
        slots[i] = object;
        slotImages[i] = image;
    }
}
