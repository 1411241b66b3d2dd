package unnamed;

/**
 * An index into Assets.spriteDefs.
 */
public final class SpriteIndex {
	/**
	 * Not range-checked here; it must lie within Assets.spriteDefs to be used.
	 */
	public int index;
}
