package unnamed;

/**
 * A status effect: its name, type (4 cannot act), how many turns it lasts, whether it ends with the
 * battle turn, its stat changes and its sprite.
 */
public final class StatusDef {
	public String label;
	public int type;
	public int turns;
	public boolean cleared;
	/**
	 * Stat changes while the status lasts; in the tests status 0 lowers defence by 3.
	 */
	public int[] values;
	/** Its sprite over the fighter, an index into Assets.spriteDefs. */
	public int spriteId;
}
