/*
 * Mutable record of public fields including arrays, a label and three dimensions, with no methods.
 */
package unnamed;

public final class RecordData {
   public int value;
   public int[] values;
   public boolean[] flags;
   public byte[] data;
   public String label;
   public byte kind;
   public int width;
   public int height;
   public int depth;
}
