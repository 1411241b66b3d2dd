package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A scene that shows one sprite on the scene's background colour (GameState.viewMode 1).
 */
public final class ScreenScene extends GameScene {
	public AnimatedSprite mapView;

	public void update() {
		if (this.mapView != null) {
			this.mapView.update();
		}
	}

	public void render(Graphics g) {
		// Background first, then the sprite over it; with no sprite only the colour shows.
		drawBackground(g);
		if (this.mapView != null) {
			this.mapView.draw(g);
		}
	}
}
