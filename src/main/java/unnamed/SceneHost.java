package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cn.com.garrevel.GameScreen;

/**
 * The in-game screen: loads scene GameState.sceneId from /database/scenes and runs it with the
 * dialog; reloads on a map change (flag 485), opens the shop (op39) and the in-game screen that the
 * map's soft keys ask for. The battle that op38 asks for is started by the map's fade.
 */
public final class SceneHost implements Renderable {
	public static GameScene currentScene;
	public static GameScene splashScene;

	/** Whether hide builds the game's state first: a new game, or the record in selectedSlot. */
	private boolean restart;
	private final boolean fromSave;

	public SceneHost(boolean restart, boolean fromSave) {
		this.restart = restart;
		this.fromSave = fromSave;
	}

	public final void hide() {
		if (this.restart) {
			this.restart = false;
			// An empty slot, or one that fails to read, falls back to a new game, since loadSlot
			// returns false then.
			if (!this.fromSave || !GameState.loadSlot(GameState.selectedSlot)) {
				GameState.newGame();
			}
		}
		// Cleared before loading, or show would see it and reload again.
		GameState.flags[485] = false;
		GameState.viewMode = 0;
		byte[] data = MediaLoader.readChunk("/database/scenes", GameState.sceneId);
		// The first four bytes are a big-endian map index. The & 255 stops each byte's sign
		// extension: bytes 0, 0, 1, 2 give 258.
		int mapIndex = ((data[0] & 255) << 24) | ((data[1] & 255) << 16) | ((data[2] & 255) << 8) | (data[3] & 255);
		currentScene = new MapScene(new DataInputStream(new ByteArrayInputStream(data)));
		currentScene.label = Assets.maps[mapIndex].name;
		LoadingScreen.percent = 100;
	}

	public final void show() {
		if (GameState.flags[485]) {
			GameScreen.setScreen(new LoadingScreen(this));
			return;
		}
		if (GameState.shopOpen) {
			// The shop is drawn over a 320x240 capture of the map, taken before the screen
			// changes.
			ImageData.screenshot = Image.createImage(320, 240);
			currentScene.render(ImageData.screenshot.getGraphics());
			ShopMenu shop = new ShopMenu(this);
			GameScreen.setScreen(new LoadingScreen(shop));
			return;
		}
		if (GameState.actionPending) {
			// Cleared first so returning from the save screen does not open it again.
			GameState.actionPending = false;
			GameScreen.setScreen(new LoadingScreen(new LevelTable(this, (byte) 6)));
			return;
		}
		// The dialog reads the keys first, so OK turns its page before the map sees the press.
		if ((GameState.dialogActive || GameState.dialogBlocking) && GameState.dialog != null) {
			GameState.dialog.update();
		}
		currentScene.update();
	}

	public final void draw(Graphics g) {
		if (currentScene == null) {
			return;
		}
		currentScene.render(g);
		if ((GameState.dialogActive || GameState.dialogBlocking) && GameState.dialog != null) {
			if (GameState.dialog.dynamicPos) {
				GameState.dialog.paintOverlay(g);
			} else {
				GameState.dialog.paint(g);
			}
		}
	}
}
