package unnamed;

/** Complete set of all sprite parts */
public final class SpriteSet {
	/** Contains all the parts that make up this sprite set */
	public Block[] parts;
}
