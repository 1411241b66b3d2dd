package unnamed;

import javax.microedition.lcdui.Graphics;

import cn.com.garrevel.GameScreen;

/**
 * The in-game save screen (script op40, the map's soft keys): the four record slots, drawn as the
 * main menu's Continue draws them; OK saves into the chosen slot, BACK returns.
 */
public final class LevelTable implements Renderable {
	private final Renderable previous;
	private int selectedRecord;
	private boolean saved;

	public LevelTable(Renderable previous, byte page) {
		this.previous = previous;
	}

	public final void hide() {
		// Rereads the slot headers so the list shows what is stored, then marks loading at 100
		// percent.
		GameState.saveGame();
		LoadingScreen.percent = 100;
	}

	public final void show() {
		if (KeyState.consumeKey(2304)) {
			// +1 and +3 modulo 4 step forward and back through the four slots with wraparound:
			// back from 0 gives 3.
			this.selectedRecord = (this.selectedRecord + 1) % 4;
		}
		if (KeyState.consumeKey(1028)) {
			this.selectedRecord = (this.selectedRecord + 3) % 4;
		}
		if (KeyState.consumeKey(49184)) {
			GameState.saveSlot(this.selectedRecord);
			// Only changes the title drawn over the slots.
			this.saved = true;
		}
		if (KeyState.consumeKey(65536)) {
			// Clears the keys so this press does not carry over to the previous screen.
			KeyState.reset();
			GameScreen.setScreen(this.previous);
		}
	}

	public final void draw(Graphics g) {
		g.setFont(Fonts.defaultFont);
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		MainMenuScreen.drawRecords(g, this.saved ? "保存成功" : "保存记录", this.selectedRecord);
	}
}
