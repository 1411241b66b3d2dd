/*
 * Marks which entries of the shared sprite table to release; clearSlots sets each marked entry of
 * MediaLoader.sprites to null and leaves the rest alone.
 */
package unnamed;

public final class ClearableSlots {
   public boolean[] active = new boolean[Assets.spriteDefs.length];
   public int[] unitIds;
   public int[] enemyIds;
   public int count;
   public boolean dirty;
   public Animation owner;

   public final void clearSlots() {
      for(int i = 0; i < this.active.length; ++i) {
         if (this.active[i]) {
            MediaLoader.sprites[i] = null;
         }
      }

   }
}
