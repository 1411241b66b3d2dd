/*
 * Runs the game loop on its own thread: each frame calls show on the current Renderable, repaints
 * so that paint calls its draw, then waits out the rest of a 50 ms frame. setScreen swaps the
 * Renderable that both steps use. Key callbacks record masks in KeyState for screens to read.
 * hideNotify mutes sound and pauses; while paused, the loop skips show, paint draws a notice, and
 * one of the listed keys or a touch resumes play.
 */
package cn.com.garrevel;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

import unnamed.Fonts;
import unnamed.GameState;
import unnamed.KeyState;
import unnamed.LoadingScreen;
import unnamed.LogoScreen;
import unnamed.MidiPlayer;
import unnamed.Renderable;

public final class GameScreen extends FullCanvas
  implements Runnable
{
	/**
	 * The loop runs only while this field still names its own thread. stop and start replace the
	 * field, so an old loop ends after its current frame, and volatile makes that change visible
	 * to it.
	 */
	private volatile Thread gameThread;
	private long lastFrameTime;
	private static Renderable screen;

	public static String adUrl = "";
	private boolean paused = false;
	private boolean soundWasOn = false;

	public GameScreen()
	{
		adUrl = "http://g.3g.qq.com/g/s?aid=g_cp_adver&brand=" + GameMIDlet.instance.getAppProperty("Brand") + "&series=" + GameMIDlet.instance.getAppProperty("Term");
		GameState.midiPlayer = new MidiPlayer();
		GameState.init();

		screen = new LoadingScreen(new LogoScreen());
	}

	public final void start() {
		this.gameThread = new Thread(this);
		this.gameThread.start();
	}

	public final void stop() {
		this.gameThread = null;
	}

	public final void run() {
		Thread thread = Thread.currentThread();
		while (thread == this.gameThread) {
			try {
				this.lastFrameTime = System.currentTimeMillis();
				if (this.paused) {
					if ((KeyState.consumeKey(49184)) || (KeyState.consumeKey(1028)) || 
							(KeyState.consumeKey(2304)) || (KeyState.consumeKey(4112)) || 
							(KeyState.consumeKey(8256)) || (KeyState.consumeKey(2)) || 
							(KeyState.consumeKey(8)) || (KeyState.consumeKey(128)) || 
							(KeyState.consumeKey(512)) || (KeyState.consumeKey(1)) || 
							(KeyState.consumeKey(32768)) || (KeyState.consumeKey(65536)) || 
							(KeyState.consumeKey(524288)) || (KeyState.consumeKey(262144)) || 
							(KeyState.isTouchInRect(0, 0, 240, 320))) {
						// Restores the sound setting that hideNotify saved before muting.
						GameState.soundEnabled = this.soundWasOn;
						this.paused = false;

						// Clears the keys so the key that resumed the game is not also handled by
						// the screen.
						KeyState.reset();
					}
				} else {
					if (screen != null) {
						screen.show();
					}
				}
				repaint();
				serviceRepaints();
				// Sleeps out the rest of a 50 ms frame: a frame that took 20 ms waits 30 ms,
				// giving about 20 frames per second, while slower frames only yield.
				this.lastFrameTime = (System.currentTimeMillis() - this.lastFrameTime);
				if (this.lastFrameTime < 50L) {
					synchronized (this) {
						wait(50L - this.lastFrameTime);
					}
				}
				else
				{
					Thread.yield();
				}

				continue;
			}
			catch (Exception e)
			{
				// A frame that throws is printed and the loop goes on with the next one.
				e.printStackTrace();
				continue;
			}

		}
	}
	/**
	 * <br>画面显示
	 */
	protected final void paint(Graphics graphics) {
			if (this.paused) {
				graphics.setFont(Fonts.defaultFont);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 320, 240);
				graphics.setColor(16777215);
				graphics.drawString("游戏中断", 160, 120, 33);
				graphics.drawString("按任意键恢复游戏", 160, 120, 17);

				return;
			}
			if (screen != null) {
				screen.draw(graphics);
			}
	}

	public static void setScreen(Renderable newScreen) {
		screen = newScreen;
	}

	protected final void keyPressed(int keyCode) {
		int mask = KeyState.keyToMask(keyCode);
		// Every press adds the key's mask to heldKeys and copies heldKeys into pressedKeys; a
		// release clears bits in heldKeys only and leaves pressedKeys as it was.
		KeyState.heldKeys |= mask;
		int gameAction = getGameAction(keyCode);
		// Also sets the mask of the key's game action, except for key codes 103 and 118.
		if ((keyCode != 103) && (keyCode != 118) && 
				(gameAction != 0)) {
			mask = KeyState.keyToMask(gameAction);
			KeyState.heldKeys |= mask;
		}

		KeyState.pressedKeys = KeyState.heldKeys;
	}

	protected final void keyReleased(int keyCode) {
		int keyMask = KeyState.keyToMask(keyCode);
		// XOR with all ones inverts the mask, so only that key's bits are cleared.
		KeyState.heldKeys &= (keyMask ^ 0xFFFFFFFF);
		int gameAction = getGameAction(keyCode);
		System.out.println("gamekey = " + gameAction);
		if ((keyCode != 103) && (keyCode != 118) && 
				(gameAction != 0)) {
			int mask = KeyState.keyToMask(gameAction);
			KeyState.heldKeys &= (mask ^ 0xFFFFFFFF);
		}
	}

	public static Renderable getScreen()
	{
		return screen;
	}

	/**
	 * 切到后台时暂停游戏、停止音乐并关闭声音（计费界面打开时除外）
	 */
	public final void hideNotify()
    {
		// Does nothing when already paused or while the billing panel is active; a second pause
		// would otherwise save the muted value over the real sound setting.
		if ((this.paused) || (GameMIDlet.commonPay.active))
			return;
		System.out.println("910940219401290");
        GameState.midiPlayer.stop();
        soundWasOn = GameState.soundEnabled;
        GameState.soundEnabled = false;

        KeyState.reset();
        paused = true;
    }

    public final void showNotify()
    {
    }
}
