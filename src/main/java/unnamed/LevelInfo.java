/*
 * Plain holder of arrays, texts and numbers for one entry, with no behaviour.
 */
package unnamed;

public final class LevelInfo {
   public int[] values;
   public boolean[] enabled;
   public boolean[] visible;
   public String title;
   public String description;
   public int icon;
   public int price;
   public int kind;
}
