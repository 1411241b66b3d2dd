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
		GameState.saveGame();
		LoadingScreen.percent = 100;
	}

	public final void show() {
		if (KeyState.consumeKey(2304)) {
			this.selectedRecord = (this.selectedRecord + 1) % 4;
		}
		if (KeyState.consumeKey(1028)) {
			this.selectedRecord = (this.selectedRecord + 3) % 4;
		}
		if (KeyState.consumeKey(49184)) {
			GameState.saveSlot(this.selectedRecord);
			this.saved = true;
		}
		if (KeyState.consumeKey(65536)) {
			KeyState.reset();
			GameScreen.setScreen(this.previous);
		}
	}

	public final void draw(Graphics g) {
		g.setFont(Fonts.defaultFont);
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		BoxDrawer.drawBox(g, 110, 20, 100, 180);
		MathUtil.drawOutlinedString(g, this.saved ? "保存成功" : "保存记录", 117, 25, 20, 0xFF0000, 0x000000);
		g.setColor(0x999999);
		g.fillRect(115, 53 + this.selectedRecord * 35, 90, 35);
		for (int i = 0; i < GameState.records.length; i++) {
			g.setColor(0);
			if (!GameState.records[i].value) {
				g.drawString("空记录", 160, 50 + i * 35, 17);
			} else {
				g.drawString(new StringBuffer().append(GameState.records[i].values).append("-").append(GameState.records[i].width).append("-").append(GameState.records[i].height).toString(), 160, 50 + i * 35, 17);
				g.drawString(new StringBuffer().append(GameState.records[i].depth).append(":").append(GameState.records[i].time).toString(), 160, 50 + i * 35 + 20, 17);
			}
		}
		MathUtil.drawOutlinedString(g, "确定", 2, 238, 36, 0x000000, 0xECE7CB);
		MathUtil.drawOutlinedString(g, "返回", 318, 238, 40, 0x000000, 0xECE7CB);
	}
}
