package unnamed;

import javax.microedition.lcdui.Graphics;

import cn.com.garrevel.GameScreen;

/**
 * The sound question after the logos: LEFT on, RIGHT off, OK keeps the choice and goes on to the
 * intro.
 */
public final class SoundSettingScene implements Renderable {
	private boolean soundOn = true;

	public final void hide() {
	}

	public final void show() {
		if (KeyState.consumeKey(4112)) {
			this.soundOn = true;
		}
		if (KeyState.consumeKey(8256)) {
			this.soundOn = false;
		}
		if (KeyState.consumeKey(49184)) {
			GameState.soundEnabled = this.soundOn;
			GameScreen.setScreen(new LoadingScreen(new StoryScene()));
		}
	}

	public final void draw(Graphics g) {
		g.setFont(Fonts.defaultFont);
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		BoxDrawer.drawBox(g, 100, 90, 120, 60);
		g.setColor(0);
		g.drawString("是否开启声音", 160, 95, 17);
		if (this.soundOn) {
			MathUtil.drawOutlinedString(g, "开启", 102, 145, 36, 0xFFFFFF, 0x00AA00);
			g.setColor(0x999999);
			g.drawString("关闭", 218, 145, 40);
		} else {
			g.setColor(0x999999);
			g.drawString("开启", 102, 145, 36);
			MathUtil.drawOutlinedString(g, "关闭", 218, 145, 40, 0xFFFFFF, 0x00AA00);
		}
		MathUtil.drawOutlinedString(g, "确定", 2, 238, 36, 0x000000, 0xECE7CB);
	}
}
