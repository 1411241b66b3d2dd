/*
 * Parallel arrays of rectangles, frames, timing and lookup data; the protected constructor limits
 * creation to the package and subclasses.
 */
package unnamed;

public final class TileData {
   public short[] xs;
   public short[] ys;
   public short[] widths;
   public short[] heights;
   public int[] frames;
   public int[] durations;
   public int[] offsets;
   public int[] flagsTable;
   public short[] sizes;
   short[] codes;
   short[] tags;
   Object[] payloads;

   protected TileData() {
   }
}
