package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Hud
{
  /**
   * Indexed by LogoScreen with the logo index, so it needs at least as many entries as there are
   * logos.
   */
  public static final int[] colors = { 16748544, 0, 16754688 };

  /**
   * The hints that the loading screen shows, one at random.
   */
  public static String[] texts = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };

  public static void drawLabels(Graphics g, String left, String right, int style)
  {
    g.setColor(0);
    g.drawString(left, 2, 238, 36);
    g.drawString(right, 318, 238, 40);
  }
}
