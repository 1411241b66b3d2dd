/*
 * Mutable record of public fields, with no methods of its own.
 */
package unnamed;

public final class ConfigEntry {
   public int[] data;
   public boolean[] flags;
   public byte[] bytes;
   public String name;
   public byte kind;
   public boolean enabled;
   public byte level;
}
