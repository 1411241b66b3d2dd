/*
 * Static helpers for drawing, random numbers, integer square root, image loading and single-record
 * persistence. The number painters share one technique. A strip image of ten equal-width digit
 * glyphs is drawn shifted left by the digit value while the clip is narrowed to a single cell.
 * Each clipping painter restores the caller's clip afterwards. The composite painters place
 * numbers and icons by offsets counted in digit widths. One shared Random feeds the jitter and
 * randomInRange.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MathUtil {
   private static Random random;

   static {
      new ImageLoader();
      random = new Random();
   }

   public static void drawTiledRegion(Graphics g, Image image, int srcX, int srcY, int tileW, int tileH, int unused, int width, int height, int x, int y, int unused2) {
      int oldClipX = g.getClipX();
      int oldClipY = g.getClipY();
      int oldClipW = g.getClipWidth();
      int oldClipH = g.getClipHeight();
      // Ceiling division, so a partial last tile is still drawn and then trimmed by the clip;
      // width 50 with tileW 16 gives 4 columns.
      int columns = width / tileW + (width % tileW == 0 ? 0 : 1);
      int rows = height / tileH + (height % tileH == 0 ? 0 : 1);
      g.setClip(x, y, width, height);

      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < columns; ++col) {
            // Anchor 20 is TOP|LEFT and transform 0 draws the region unrotated.
            g.drawRegion(image, srcX, srcY, tileW, tileH, 0, x + tileW * col, y + tileH * row, 20);
         }
      }

      g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
   }

   public static void drawOutlinedString(Graphics g, String s, int x, int y, int anchor, int fillColor, int outlineColor) {
      int orig = g.getColor();
      // The string is stamped at the eight neighbouring offsets in the outline colour and then
      // once in the centre, giving a one-pixel outline; the caller's colour is restored at the
      // end.
      g.setColor(outlineColor);
      g.drawString(s, x + 1, y, anchor);
      g.drawString(s, x - 1, y, anchor);
      g.drawString(s, x, y + 1, anchor);
      g.drawString(s, x, y - 1, anchor);
      g.drawString(s, x + 1, y + 1, anchor);
      g.drawString(s, x - 1, y - 1, anchor);
      g.drawString(s, x - 1, y + 1, anchor);
      g.drawString(s, x + 1, y - 1, anchor);
      g.setColor(fillColor);
      g.drawString(s, x, y, anchor);
      g.setColor(orig);
   }

   public static void drawCenteredNumber(Graphics g, Image digits, int value, int x, int y, int anchor, int minWidth) {
      int oldClipX = g.getClipX();
      int oldClipY = g.getClipY();
      int oldClipW = g.getClipWidth();
      int oldClipH = g.getClipHeight();
      String text = String.valueOf(value);
      int len = text.length();
      // Precondition: value is non-negative and minWidth does not exceed its digit count, because
      // the loop reads one character per cell and maps it to a glyph by subtracting '0'.
      int digitCount = len > minWidth ? len : minWidth;
      int digitW = digits.getWidth() / 10;
      int digitH = digits.getHeight();
      int totalW = digitW * digitCount;
      int totalH = digitH;
      // 13 masks HCENTER|LEFT|RIGHT (1|4|8) and 50 masks VCENTER|TOP|BOTTOM (2|16|32), the MIDP
      // anchor bits.
      int alignH = anchor & 13;
      int alignV = anchor & 50;
      // For value 42 with 8-pixel digits the block is 16 wide: HCENTER starts it at x - 8, RIGHT
      // at x - 16, and any other anchor at x.
      int drawX = alignH == 1 ? x - totalW / 2 : (alignH == 8 ? x - totalW : x);
      int drawY = alignV == 2 ? y - totalH / 2 : (alignV == 32 ? y - totalH : y);

      for(int i = 0; i < digitCount; ++i) {
         int ch = text.charAt(i) - 48;
         g.setClip(drawX + i * digitW, drawY, digitW, digitH);
         // The strip is shifted so that glyph ch lands in cell i; for digit 7 in cell 0 the strip
         // starts seven cells to the left, and only its eighth glyph shows through the clip.
         g.drawImage(digits, drawX + (i - ch) * digitW, drawY, 20);
      }

      g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
   }

   public static void drawRightAlignedNumber(Graphics g, Image digits, int value, int rightX, int y, int minWidth, int unused) {
      int oldClipX = g.getClipX();
      int oldClipY = g.getClipY();
      int oldClipW = g.getClipWidth();
      int oldClipH = g.getClipHeight();
      String text = String.valueOf(value);
      int len = text.length();
      // Same technique, but the block ends at rightX and minWidth is not used; 305 with 6-pixel
      // digits starts at rightX - 18.
      int digitCount = len > 0 ? len : 0;
      int digitW = digits.getWidth() / 10;
      int digitH = digits.getHeight();
      int drawX = rightX - digitW * digitCount;

      for(int i = 0; i < digitCount; ++i) {
         int ch = text.charAt(i) - 48;
         g.setClip(drawX + i * digitW, y, digitW, digitH);
         g.drawImage(digits, drawX + (i - ch) * digitW, y, 20);
      }

      g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
   }

   public static void drawJitteredNumber(Graphics g, Image digits, int value, int x, int y, int minWidth, int unused) {
      int oldClipX = g.getClipX();
      int oldClipY = g.getClipY();
      int oldClipW = g.getClipWidth();
      int oldClipH = g.getClipHeight();
      String text = String.valueOf(value);
      int len = text.length();
      int digitCount = len > 0 ? len : 0;
      int digitW = digits.getWidth() / 10;
      int digitH = digits.getHeight();
      int totalW = digitW * digitCount;
      int totalH = digitH;
      int drawX = x - totalW / 2;
      int drawY = y - totalH / 2;
      // The number is centred on x, y and shifted up or down by 1 or 2 pixels, chosen at random on
      // every draw.
      int jitter = randomInRange(1, 2);
      if (nextRandomNonNegative() % 2 == 0) {
         jitter = -jitter;
      }

      for(int i = 0; i < digitCount; ++i) {
         int ch = text.charAt(i) - 48;
         g.setClip(drawX + i * digitW, drawY + jitter, digitW, digitH);
         g.drawImage(digits, drawX + (i - ch) * digitW, drawY + jitter, 20);
      }

      g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
   }

   // Integer square root, computed bit by bit.
   public static int isqrt(int value) {
      int root = 0;

      // bit steps through powers of four from 2^28 down, and each pass settles one bit of the
      // result; value 10 gives 3, and a negative value gives 0.
      for(int bit = 268435456; bit != 0; bit >>= 2) {
         int trial = root + bit;
         root >>= 1;
         if (trial <= value) {
            value -= trial;
            root += bit;
         }
      }

      return root;
   }

   public static final Image loadImage(String path) {
      Image image = null;

      try {
         // Any exception from ImageLoader is caught here, so a failed load yields null.
         image = ImageLoader.load(path);
      } catch (Exception e) {
         (new StringBuffer()).append("Image :\"").append(path).append("\" load fail.").toString();
      }

      return image;
   }

   public static final Image loadImageDirect(String path) {
      return loadImage(path);
   }

   private static int nextRandomNonNegative() {
      // The left shift followed by an unsigned right shift clears the sign bit, giving 0 to
      // Integer.MAX_VALUE.
      return random.nextInt() << 1 >>> 1;
   }

   public static int randomInRange(int min, int max) {
      // Both ends are inclusive, so (1, 2) yields 1 or 2; max must be at least min.
      return nextRandomNonNegative() % (max - min + 1) + min;
   }

   // Reads record 1 of the store when read is true; otherwise replaces the store with data.
   public static final byte[] readOrWriteRecord(boolean read, byte[] data, String storeName) {
      byte[] result = null;
      // A write of null is refused at once; in read mode data is ignored.
      if (data == null && !read) {
         return null;
      }

      // Writing deletes the store first, so the reopened store is empty and the new data becomes
      // its only record through addRecord.
      if (!read) {
         try {
            RecordStore.deleteRecordStore(storeName);
         } catch (Exception e) {
         }
      }

      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(storeName, true);
         // Reading an empty store, or any RMS error, leaves result null.
         if (store.getNumRecords() == 0) {
            if (!read) {
               store.addRecord(data, 0, data.length);
            }
         } else if (read) {
            result = store.getRecord(1);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
      } catch (Exception e) {
      } finally {
         // The store is closed on every path once opened, and errors from closing are ignored.
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
            }
         }
      }

      return result;
   }

   public static void drawNumberWithIcon(Graphics g, Image digits, Image icon, int leftValue, int rightValue, int x, int y, int unused, int unused2) {
      // Anchor 24 is TOP|RIGHT, so the group leftValue, icon, rightValue ends at x, and the icon
      // gets one digit cell; rightValue 25 with 8-pixel digits puts the icon at x - 24.
      drawCenteredNumber(g, digits, rightValue, x, y, 24, 0);
      String text = String.valueOf(rightValue);
      int len = text.length();
      int cnt = len > 0 ? len : 0;
      int digitW = digits.getWidth() / 10;
      digits.getHeight();
      g.drawImage(icon, x - (cnt + 1) * digitW, y, 0);
      drawCenteredNumber(g, digits, leftValue, x - (cnt + 1) * digitW, y, 24, 0);
   }

   public static void drawTwoNumbersWithIcons(Graphics g, Image digits, Image icon, int first, int second, int third, int x, int y, int unused, int unused2) {
      String text1 = String.valueOf(first);
      int len1 = text1.length();
      int cnt1 = len1 > 0 ? len1 : 0;
      int digitW = digits.getWidth() / 10;
      digits.getHeight();
      String text2 = String.valueOf(second);
      int len2 = text2.length();
      int cnt2 = len2 > 0 ? len2 : 0;
      // From x to the right: first, icon, second, icon, third, each icon taking one digit cell;
      // the second icon's offset skips first, the first icon and second.
      drawCenteredNumber(g, digits, first, x, y, 20, 0);
      g.drawImage(icon, x + cnt1 * digitW, y, 0);
      drawCenteredNumber(g, digits, second, x + (cnt1 + 1) * digitW, y, 20, 0);
      g.drawImage(icon, x + (cnt2 + cnt1 + 1) * digitW, y, 0);
      drawCenteredNumber(g, digits, third, x + (cnt2 + cnt1 + 2) * digitW, y, 20, 0);
   }

   public static void drawNumberWithIconRight(Graphics g, Image digits, Image icon, int first, int second, int x, int y, int unused, int unused2) {
      String text = String.valueOf(first);
      int len = text.length();
      int cnt = len > 0 ? len : 0;
      int digitW = digits.getWidth() / 10;
      digits.getHeight();
      // first starts at x, the icon takes the next digit cell, and second follows it.
      drawCenteredNumber(g, digits, first, x, y, 20, 0);
      g.drawImage(icon, x + cnt * digitW, y, 0);
      drawCenteredNumber(g, digits, second, x + (cnt + 1) * digitW, y, 20, 0);
   }
}
