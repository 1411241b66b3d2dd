package unnamed;

/**
 * The game's settings from the tables: the dialog's text delay, the hero's speed, and where and
 * with how much gold a new game starts.
 */
public final class GameConfig {
	public int textDelay;
	public int playerSpeed;
	public int startScene;
	/**
	 * A cell, copied by newGame into GameState.startX and startY, which saveSlot fills from
	 * player.col and row.
	 */
	public int startX;
	public int startY;
	public int startGold;
}
