package unnamed;

/**
 * An item: one entry of Assets.items, filled by Assets.
 */
public final class MapData
{
  public byte type;
  public String name;
  public int icon;
  public int price;
  public int y;
  public int w;
  public int h;
  public boolean loop;
  public int[] ints;
  public boolean[] bools;
  public byte[] bytes;
  public int id;
  public String text;
}
