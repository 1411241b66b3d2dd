/*
 * Builds the game canvas and billing panel and publishes them, with the MIDlet and display, in
 * static fields so other classes can reach them; the lifecycle calls start the canvas loop, or
 * stop it and pause the game.
 */
package cn.com.garrevel;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BillingPanel;

public class GameMIDlet extends MIDlet {
    public static GameMIDlet instance;
    public static GameScreen canvas;
    public static Display display;
    public static BillingPanel commonPay;

    public GameMIDlet() {
        // Set first, because GameScreen's constructor reads app properties through instance.
        instance = this;
        canvas = new GameScreen();
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
        commonPay = new BillingPanel();
    }

    public void startApp() {
        canvas.start();
    }

    public void pauseApp() {
        canvas.stop();
        canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void quitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
