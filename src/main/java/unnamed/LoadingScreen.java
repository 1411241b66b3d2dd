/*
 * Shows a loading screen: a black 320x240 fill, a random hint text, the shared percent value and
 * an animated "please wait" with zero to three dots. The constructor starts a worker thread whose
 * run hides the listener and marks loading as done. Each show call then advances the dot animation
 * and, once loading is done, hands the screen to the listener through GameScreen.setScreen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import cn.com.garrevel.GameScreen;

public final class LoadingScreen implements Renderable, Runnable {
    private Thread worker = null;
    /**
     * Volatile because the worker thread clears it while show reads it on the caller's thread.
     */
    private volatile boolean running;
    private int tick = 0;
    private Renderable listener;
    public static int percent;
    private TextBox panel;
    private static int runCount;
    private int index = 0;

    public LoadingScreen(Renderable listener) {
        this.panel = new TextBox(310, 210);
        // Index picks one of the hint texts in Hud.texts.
        this.index = MathUtil.randomInRange(0, 14);
        this.panel.wrap(Hud.texts[this.index]);
        percent = 0;
        this.listener = listener;
        this.running = true;
        this.tick = 0;
        this.worker = new Thread(this);
        this.worker.start();
    }

    public final void run() {
        this.worker = null;
        this.listener.hide();
        this.running = false;
        runCount++;
    }

    public final void draw(Graphics graphics) {
        graphics.setFont(Fonts.defaultFont);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        this.panel.paint(graphics, 5, 100, 16777215);
        graphics.setColor(16777215);
        // Anchor 40 is RIGHT|BOTTOM, so the percent sits in the bottom-right corner; anchor 36
        // below is LEFT|BOTTOM.
        graphics.drawString(new StringBuffer().append(percent).append("%").toString(), 320, 240, 40);
        switch (this.tick % 4) {
            case 0:
                graphics.drawString("请等待", 0, 240, 36);
                return;
            case 1:
                graphics.drawString("请等待.", 0, 240, 36);
                return;
            case 2:
                graphics.drawString("请等待..", 0, 240, 36);
                return;
            case 3:
                graphics.drawString("请等待...", 0, 240, 36);
                return;
            default:
        }
    }

    public final void show() {
        this.tick++;
        this.tick %= 4;
        if (!this.running) {
            GameScreen.setScreen(this.listener);
            this.worker = null;
        }
    }

    public final void hide() {
    }
}
