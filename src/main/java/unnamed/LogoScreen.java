package unnamed;

import cn.com.garrevel.GameScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows each logo for about 21 frames, then swaps in the sound setting scene.
 */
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
    Graphics target = null;
    switch (this.state)
    {
    case 0:
      target = g;
      LogoScreen self = this;

      target.setColor(16777215);
      target.fillRect(0, 0, 320, 240);

      target.setColor(Hud.colors[self.logoIndex]);
      target.fillRect(0, 0, 320, 240);

      if (self.logos[self.logoIndex] != null)
      {
        target.drawImage(self.logos[self.logoIndex], 160, 120, 3);
      }
      break;
    case 1:
      target = g;

      g.setColor(0);
      target.fillRect(0, 0, 320, 240);

      target.setColor(16711680);
      target.drawString("游戏暂停", 160, 105, 17);

      target.drawString("按任意键继续", 160, 135, 17);
    }
  }

  public final void show()
  {
    LogoScreen self = null;
    switch (this.state)
    {
    case 0:
      this.tick += 1;
      if (this.tick > 20)
      {
        this.tick = 0;
        this.logoIndex += 1;
      }
      // Releases the images before replacing the screen, because setScreen drops this object.
      if (this.logoIndex > 1)
      {
        self = this;
        for (int i = 0; i < self.logos.length; i++)
          self.logos[i] = null;

        self.logos = null;
        GameScreen.setScreen(new SoundSettingScene());
      }
      break;
    case 1:
      self = this;
      GameState.midiPlayer.stop();
      // Any pressed key leaves state 1 and goes back to the logo sequence.
      if (KeyState.pressedKeys != 0)
      {
        self.state = 0;
      }
      KeyState.reset();
    }
  }

  public final void hide()
  {
  }
}
