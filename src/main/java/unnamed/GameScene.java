package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An abstract class that contains fields and methods common to all
 * in-game scenes.
 */
public abstract class GameScene {
	/** Run state; this structure stops the scene if false */
	public boolean running;
	/** Background color of this scene */
	public int backColor;
	/** Timer after which the scene stops running */
	public int fadeTimer;
	/** Set this one to shake the screen */
	public boolean shaking;
	/** Shake amount (in pixels) */
	public int shakeAmount;
	/** Timer used for the screen shake effect */
	public int shakeTimer;
	/** Keep track of the screen shake (private) */
	private int shakeX, shakeY;
	
	/** Scene layers */
	public Actor[] layers;
	/** Scene current frame index */
	public int frameIndex;
	/** Scene current frame count */
	public int frameCount;
	/** Scene state */
	public byte state;
	/** Scene label */
	public String label;
	
	/** Updates the scene */
	public abstract void update();
	/**
	 * Paints the scene's content
	 * @param g
	 */
	public abstract void render(Graphics g);
	
	/**
	 * Fills the screen with the background color.
	 * @param g
	 */
	public final void drawBackground(Graphics g) {
		g.setColor(backColor);
		g.fillRect(0, 0, 320, 240);
		
		// Stop the scene once the timer runs out
		if (fadeTimer-- < 0) {
			running = false;
		}
	}
	
	/**
	 * Shakes the screen by translating the graphics by a random X/Y offset.
	 */
	public final void applyShake(Graphics g) {
		int tx = MathUtil.randomInRange(-(shakeAmount), shakeAmount);
		int ty = MathUtil.randomInRange(-(shakeAmount), shakeAmount);
		
		// The offsets just applied are summed so the translation can be undone when shaking ends.
		shakeX += tx; shakeY += ty;

		g.translate(tx, ty);

		if (shakeTimer-- < 0) {
			shaking = false;
			g.translate(-shakeX, -shakeY);
		}
		
		// Reset every frame: each paint gets a Graphics at the origin, so only the current
		// frame's offset is undone.
		shakeX = 0; shakeY = 0;
	}
}
