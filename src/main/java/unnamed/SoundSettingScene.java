package unnamed;

import javax.microedition.lcdui.Graphics;

import cn.com.garrevel.GameScreen;

/**
 * The sound question after the logos: LEFT on, RIGHT off, OK keeps the choice and goes on to the
 * intro.
 */
public final class SoundSettingScene implements Renderable {
	/**
	 * Starts on, so OK with no arrow pressed keeps the sound on, which Game.toMainMenu relies on.
	 */
	private boolean soundOn = true;

	public final void hide() {
		// Nothing to load: LogoScreen shows this screen directly.
	}

	public final void show() {
		// Both checks run every frame, so if both keys come in one frame the off check, made
		// second, wins.
		if (KeyState.consumeKey(4112)) {
			this.soundOn = true;
		}
		if (KeyState.consumeKey(8256)) {
			this.soundOn = false;
		}
		// GameState changes only here, so moving between on and off does not change the setting
		// until OK.
		if (KeyState.consumeKey(49184)) {
			GameState.soundEnabled = this.soundOn;
			GameScreen.setScreen(new LoadingScreen(new StoryScene()));
		}
	}

	public final void draw(Graphics g) {
		g.setFont(Fonts.defaultFont);
		g.setColor(0);
		// Fills the whole 320x240 screen first, so nothing of the previous screen shows around the
		// switch.
		g.fillRect(0, 0, 320, 240);
		MainMenuScreen.drawSoundSwitch(g, this.soundOn);
	}
}
