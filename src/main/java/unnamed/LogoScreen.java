/*
 * Shows two logo images in turn on coloured backgrounds, then frees them and switches the game to
 * SoundSettingScene. A second state draws a pause message; in that state show stops the music and
 * goes back to the logo state once a key is pressed.
 */
package unnamed;

import cn.com.garrevel.GameScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScreen
  implements Renderable
{
  private Image[] logos = new Image[2];
  private int logoIndex;
  private int tick;
  private byte state;

  public LogoScreen()
  {
    for (int i = 0; i < this.logos.length; i++)
      this.logos[i] = MathUtil.loadImage("/logo/logo_" + i + ".png");
  }

  public final void draw(Graphics g)
  {
    g.setFont(Fonts.defaultFont);
    switch (this.state)
    {
    case 0:
      g.setColor(16777215);
      g.fillRect(0, 0, 320, 240);

      g.setColor(Hud.colors[this.logoIndex]);
      g.fillRect(0, 0, 320, 240);

      if (this.logos[this.logoIndex] != null)
      {
        g.drawImage(this.logos[this.logoIndex], 160, 120, 3);
      }
      break;
    case 1:
      g.setColor(0);
      g.fillRect(0, 0, 320, 240);

      g.setColor(16711680);
      g.drawString("游戏暂停", 160, 105, 17);

      g.drawString("按任意键继续", 160, 135, 17);
    }
  }

  public final void show()
  {
    switch (this.state)
    {
    case 0:
      this.tick += 1;
      // show runs once per frame, so each logo stays for 21 frames, tick 0 to 20, which is about a
      // second at the 50 ms frame pace.
      if (this.tick > 20)
      {
        this.tick = 0;
        this.logoIndex += 1;
      }
      if (this.logoIndex > 1)
      {
        // Drops the references so the images can be garbage collected.
        for (int i = 0; i < this.logos.length; i++)
          this.logos[i] = null;

        this.logos = null;
        GameScreen.setScreen(new SoundSettingScene());
      }
      break;
    case 1:
      GameState.midiPlayer.stop();
      if (KeyState.pressedKeys != 0)
      {
        this.state = 0;
      }
      KeyState.reset();
    }
  }

  public final void hide()
  {
  }
}
