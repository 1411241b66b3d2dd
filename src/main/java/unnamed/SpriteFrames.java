package unnamed;

/**
 * A character's definition: its name, start and top level, stats per level, experience per level,
 * the skills it learns at given levels, its default equipment and its map sprite.
 */
public final class SpriteFrames
{
  public int level;
  public String name;
  public int maxLevel;
  public int tier;
  public int rank;
  public int spriteId;
  public int[] expTable;
  public int[][] statTable;
  public boolean[] frameFlags;
  public int[] talentLevels;
  public int[] talentIds;
  public int[] equipDefaults;
}
