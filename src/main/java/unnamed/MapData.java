package unnamed;

/**
 * Plain data holder of map entry fields; filled by other classes.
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
