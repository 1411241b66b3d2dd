/*
 * Screen with two states. State 0 shows two backgrounds with a blinking prompt and, on the confirm
 * key mask, replaces itself with a loading screen for the main menu. State 1 stops the music and
 * returns to state 0 on any key. show handles music and input, draw paints the current state, and
 * hide loads the backgrounds that draw uses in state 0.
 */
package unnamed;

import cn.com.garrevel.GameScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements Renderable {
   /**
    * 0 for the prompt view, 1 for the second view; it starts at 0.
    */
   private byte state;
   private int frameCounter;
   private Image background0 = null;
   private Image background1 = null;

   public final void draw(Graphics g) {
      g.setFont(Fonts.defaultFont);
      switch(this.state) {
      case 0:
         g.setColor(0);
         // Clears a fixed 320 by 240 area; text uses x 160 with anchor 17, TOP|HCENTER, so it is
         // centred across that width.
         g.fillRect(0, 0, 320, 240);
         g.drawImage(this.background0, 40, 0, 20);
         g.drawImage(this.background1, 40, 60, 20);
         ++this.frameCounter;
         // blink the prompt by skipping every third frame
         if (this.frameCounter % 3 != 0) {
            MathUtil.drawOutlinedString(g, "\u8bf7\u6309\u786e\u5b9a\u952e\u7ee7\u7eed", 160, 205, 17, 16711680, 0);
         }
         break;
      case 1:
         g.setColor(0);
         g.fillRect(0, 0, 320, 240);
         g.setColor(16711680);
         g.drawString("\u6e38\u620f\u6682\u505c", 160, 105, 17);
         g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 160, 135, 17);
      }

   }

   public final void show() {
      switch(this.state) {
      case 0:
         if (GameState.soundEnabled) {
            GameState.midiPlayer.setVolume(GameState.midiPlayer.volume);
         } else {
            GameState.midiPlayer.stop();
         }

         // System.gc is requested before the loading screen and the next menu are created.
         if (KeyState.consumeKey(49184)) {
            System.gc();
            GameScreen.setScreen(new LoadingScreen(new MainMenuScreen()));
         }
         break;
      case 1:
         GameState.midiPlayer.stop();
         if (KeyState.pressedKeys != 0) {
            this.state = 0;
         }

         // KeyState is reset on every call in this state, after the key test.
         KeyState.reset();
      }

   }

   public final void hide() {
      LoadingScreen.percent = 0;
      this.background0 = MathUtil.loadImage("/menu/menuBg0.png");
      this.background1 = MathUtil.loadImage("/menu/menuBg1.png");
   }
}
