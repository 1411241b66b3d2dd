/*
 * A plain holder of public data fields with no behaviour of its own.
 */
package unnamed;

public final class ScriptData
{
  public byte[] data;
  public byte[] codes;
  public int version;
  public byte mode;
  public int count;
  public boolean[] flags;
  public boolean[] enabled;
  public int[] ids;
  public int[] sizes;
  public int[] offsets;
  public int[] lengths;
  public String tag;
}
