package unnamed;

import javax.microedition.lcdui.Graphics;

import cn.com.garrevel.GameMIDlet;
import cn.com.garrevel.GameScreen;

/**
 * Script op46: shows the banner's text and asks the billing panel for its id; GameState.sendIndex
 * is 0 when it was paid, 1 when not, and the script picks its branch by it.
 */
public final class SendPrompt implements Renderable {
	public static PromptInfo banner;
	private final Renderable previous;

	public SendPrompt(Renderable previous) {
		this.previous = previous;
	}

	public final void hide() {
		// banner must be set before this screen opens; billing starts while it loads.
		GameMIDlet.commonPay.startBilling(banner.id);
		LoadingScreen.percent = 100;
	}

	public final void show() {
		GameMIDlet.commonPay.update();
		int state = GameMIDlet.commonPay.getState();
		// While the state stays 2 the prompt keeps showing. State 1 gives sendIndex 0 and any
		// other state gives 1.
		if (state != 2) {
			GameState.sendIndex = state == 1 ? 0 : 1;
			GameScreen.setScreen(this.previous);
		}
	}

	public final void draw(Graphics g) {
		g.setFont(Fonts.defaultFont);
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		g.setColor(16777215);
		// Anchor 17 is HCENTER | TOP, so the text is centred on x 160 of the 320-pixel width.
		g.drawString(banner.text, 160, 20, 17);
		GameMIDlet.commonPay.draw(g);
	}
}
