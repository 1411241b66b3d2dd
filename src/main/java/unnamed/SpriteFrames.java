package unnamed;

/**
 * Plain data holder for a set of frames; fields are filled and read elsewhere.
 */
public final class SpriteFrames
{
  public int frameCount;
  public String label;
  public int duration;
  public int height;
  public int width;
  public int[] frameIndexes;
  public int[][] frameTable;
  public boolean[] frameFlags;
  public int[] frameXs;
  public int[] frameYs;
  public int[] frameDelays;
}
