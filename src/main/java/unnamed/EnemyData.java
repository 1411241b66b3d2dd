package unnamed;

/**
 * An enemy's definition: name, stats (Combatant.loadStats order, [13] the drop chance), element
 * affinities, and its rewards.
 */
public final class EnemyData {
	public String name;
	public int exp;
	public int money;
	public int[] stats;
	public byte[] elements;
	public int[] dropIds;
	/**
	 * dropEnabled and rewardEnabled are read as their own arrays, each with its own length.
	 */
	public boolean[] dropEnabled;
	public int[] rewardIds;
	public boolean[] rewardEnabled;
}
