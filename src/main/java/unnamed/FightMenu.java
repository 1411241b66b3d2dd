/*
 * Builds a fight menu sprite from three images and one animation file, places it at (160, 143),
 * and draws it on each paint while visible. show, enable and reset all make it visible, hide stops
 * drawing, and reset also restarts the frame count.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FightMenu {
    public AnimatedSprite menu;
    public boolean visible;
    private int frame;

    FightMenu() {
        Image[] images = new Image[3];
        images[0] = MathUtil.loadImage("/fight/myFightMenu0.png");
        images[1] = MathUtil.loadImage("/fight/myFightMenu1.png");
        images[2] = MathUtil.loadImage("/fight/myFightMenu2.png");
        this.menu = new AnimatedSprite("/fight/myFightMenu.anu", images);
        this.menu.setPosition(160, 143);
        this.menu.player.setLoopFrame(0);
        images[0] = null;
        images[1] = null;
        this.visible = true;
        this.frame = 0;
    }

    final void show() {
        this.visible = true;
    }

    final void hide() {
        this.visible = false;
    }

    final void enable() {
        this.visible = true;
    }

    final void reset() {
        this.frame = 0;
        this.visible = true;
    }

    final void paint(Graphics graphics) {
        if (this.visible) {
            this.menu.draw(graphics);
            // The frame count stops growing at 8, and reset() sets it back to 0.
            if (this.frame >= 8) {
                return;
            }

            this.frame++;
        }
    }
}
