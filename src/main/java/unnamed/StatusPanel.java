/*
 * Draws a list panel: a scroll bar at the fixed position x 41, y 56 and one row per entry. The
 * field y serves as the index of the first entry shown, added to each row number when rows are
 * fetched. draw returns without painting when entries is null or the computed count is not
 * positive.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StatusPanel {
   public int x;
   public int y;
   private LinkedCollection entries;

   public final void draw(Graphics g, int offsetX, int offsetY) {
      int count = this.entries != null && this.entries.size() < 0 ? this.entries.size() : 0;
      if (count <= 0) {
         return;
      } else {
         if (this.entries.size() > 0) {
            int barY = 56;
            int barX = 41;
            g.setColor(0);
            g.fillRect(barX, barY, 4, 0);
            g.setColor(16777215);
            g.fillRect(barX + 1, barY, 2, 0);
            g.setColor(9519376);
            g.fillRect(barX, barY + 0 / this.entries.size(), 4, 0 / this.entries.size());
         }

         g.setColor(16777215);

         for(int row = 0; row < count; ++row) {
            g.setColor(255, 255, 255);
            ObjectSlots entry = (ObjectSlots)this.entries.get(row + this.y);
         }

      }
   }
}
