/*
 * Plays a letterboxed story cutscene of four scenes, then hands control to a loading screen that
 * leads to the menu. hide() loads every image and sprite. show() is the per-tick update that moves
 * sceneIndex and step through timed scripts. draw() renders whatever that state selects, and both
 * need hide() to have run first, since they dereference its sprites without null checks. Most
 * steps follow one pattern: a portrait slides in, a dialog frame grows vertically, holds for 20
 * ticks and slides away, with tiled overlays for fades and horizontal streaks or rising particles
 * as effects. Finishing scene 3 or pressing the skip key drops every resource reference and
 * switches screens, while sceneState 1 replaces all of this with a pause screen until a key is
 * pressed.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cn.com.garrevel.GameScreen;

/**
 * All mutable state is per instance; storySprite and drawOutlinedString are the only static
 * methods, and drawOutlinedString is the only public static one.
 */
public final class StoryScene implements Renderable
{
  /**
   * hide() reads 38 consecutive definitions starting at this index, entries 150 to 187.
   */
  private static final int STORY_SPRITES = 150;

  // 0 = playing, 1 = paused
  private byte sceneState;

  /**
   * Scene 0 is the scrolling intro, followed by 1, 2 and 3 in that order; each scene change
   * restarts step at 0, and the teardown writes 0 back here.
   */
  private int sceneIndex;
  /**
   * Position inside the current scene's script, with a meaning that differs per scene; show() only
   * moves it forward by one when a timer or an animation end is reached, or back to 0 on a scene
   * change.
   */
  private int step;
  /**
   * Counts the 20-tick dialog holds, the 20-tick waits in scenes 2 and 3 and the 60-tick flash at
   * the end of scene 3.
   */
  private int counter;
  /**
   * Camera offset of scene 0, added to every world-placed sprite there and still used for
   * introActor7 in scene 1: it starts at 0, falls to -238 in step 0 and climbs back to -8 in step
   * 4.
   */
  private int scrollX;
  /**
   * Walk offset of one actor per scene: introActor6 in scene 0, stageOneActor2 in scene 1 and
   * stageTwoActor6 in scene 2.
   */
  private int moveOffset;
  /**
   * Offset of introActor7; in scene 1 it drops by 1 every tick, so that actor keeps drifting left.
   */
  private int driftOffset;
  /**
   * x of whichever portrait the current step shows; every portrait is placed at y 284.
   */
  private int portraitX;
  /**
   * Ticks of the current fade; drawScene divides it by 4 to choose how many layers of
   * fadeTileImage to stack.
   */
  private int fadeTimer;

  /**
   * The four strips are drawn by drawScrollingLayer with layer indices 0 to 3; cloud1 to cloud4
   * are placed relative to scrollX.
   */
  private AnimatedSprite farLayer;
  private AnimatedSprite middleLayer;
  private AnimatedSprite nearLayer;
  private AnimatedSprite frontLayer;
  private AnimatedSprite cloud1;
  private AnimatedSprite cloud2;
  private AnimatedSprite cloud3;
  private AnimatedSprite cloud4;
  private AnimatedSprite cloud5;
  /**
   * fadeTileImage is stacked on a 20-pixel grid over the scene band for fades; dialogFrameImage is
   * read as a 3×3 grid of 8-pixel cells.
   */
  private Image backdropImage;
  private Image propImage;
  private Image fadeTileImage;
  private Image dialogFrameImage;
  private Image stageOneBackground;

  /**
   * Scene 0 sprites, placed relative to scrollX except introPortrait, which follows portraitX.
   */
  private AnimatedSprite scenery1;
  private AnimatedSprite scenery2;
  private AnimatedSprite scenery3;
  /**
   * Several of these are drawn more than once per frame at different positions, so one sprite
   * object stands for several figures on screen.
   */
  private AnimatedSprite introActor1;
  private AnimatedSprite introActor2;
  private AnimatedSprite introActor3;
  private AnimatedSprite introActor4;
  private AnimatedSprite introActor5;
  private AnimatedSprite introActor6;
  private AnimatedSprite introActor7;
  private AnimatedSprite introPortrait;

  private Image stageTwoBackground;

  /**
   * Sprites of scenes 1 to 3, named by the scene that draws them; scene 3 has two portraits, one
   * for each of its dialogs.
   */
  private AnimatedSprite stageOneActor1;
  private AnimatedSprite stageOneActor2;
  private AnimatedSprite stageOneActor3;
  private AnimatedSprite stageOneActor4;
  private AnimatedSprite stageOneActor5;
  private AnimatedSprite stageOnePortrait;
  private AnimatedSprite stageTwoActor1;
  private AnimatedSprite stageTwoActor2;
  private AnimatedSprite stageTwoActor3;
  private AnimatedSprite stageTwoActor4;
  private AnimatedSprite stageTwoActor5;
  private AnimatedSprite stageTwoActor6;
  private AnimatedSprite stageTwoPortrait;
  private AnimatedSprite stageThreeActor1;
  private AnimatedSprite stageThreeActor2;
  private AnimatedSprite stageThreeActor3;
  private AnimatedSprite stageThreePortrait1;
  private AnimatedSprite stageThreePortrait2;

  /**
   * Source of the top and bottom letterbox bars, each drawn once as-is and once mirrored.
   */
  private Image barImage;
  private Image stageThreeBackground;

  /**
   * Rectangle of the dialog frame, recomputed every tick while it opens; dialogX also carries it
   * off screen when it leaves.
   */
  private int dialogX;
  private int dialogY;
  private int dialogWidth;
  private int dialogHeight;

  private boolean dialogVisible;
  /**
   * Half of the visible dialog height. It grows by 4 per tick and settles at 40 after reaching 44,
   * and drawScene clips the name text to dialogOpen*2 rows around the frame centre, so the name
   * appears as the frame opens.
   */
  private int dialogOpen;
  /**
   * Offsets added to the base spot (60,190) of stageTwoActor5 or stageThreeActor2; they are set to
   * fixed values or copied from animation markers.
   */
  private int actorOffsetX;
  private int actorOffsetY;
  /**
   * Whether stageTwoActor5 is drawn in scene 2 from step 3 on; it is cleared seven subframes
   * before stageTwoActor4's animation ends.
   */
  private boolean actorVisible;

  /**
   * Per-layer parallax state indexed 0 to 3: ticks since the last shift, and the current shift in
   * pixels, which wraps to 0 at the layer width.
   */
  private int[] layerTicks;
  private int[] layerOffsets;
  /**
   * Rows of {x, y, speed, length, colour variant} built by initStreaks; they stay null until a
   * scene's second dialog, and updateStreaks and drawStreaks run only in steps after that call.
   */
  private int[][] streaks;
  private boolean streaksRespawn;
  private Random random;
  /**
   * Rows of {x, y, dx, rise speed, 0 or 1, colour index}, built at the end of scene 2 and used
   * only by scene 3.
   */
  private int[][] particles;

  /**
   * Only sets defaults: sprites and images stay null until hide() loads them, and streaks and
   * particles stay null until their scenes build them. sceneState keeps its default of 0, so the
   * scene starts in play mode.
   */
  public StoryScene()
  {
    sceneIndex = 0;
    step = 0;
    counter = 0;
    scrollX = 0;
    moveOffset = 0;
    driftOffset = 0;
    portraitX = 0;
    fadeTimer = 0;
    farLayer = null;
    middleLayer = null;
    nearLayer = null;
    frontLayer = null;
    cloud1 = null;
    cloud2 = null;
    cloud3 = null;
    cloud4 = null;
    cloud5 = null;
    backdropImage = null;
    propImage = null;
    fadeTileImage = null;
    dialogFrameImage = null;
    stageOneBackground = null;
    scenery1 = null;
    scenery2 = null;
    scenery3 = null;
    introActor1 = null;
    introActor2 = null;
    introActor3 = null;
    introActor4 = null;
    introActor5 = null;
    introActor6 = null;
    introActor7 = null;
    introPortrait = null;
    stageTwoBackground = null;
    stageOneActor1 = null;
    stageOneActor2 = null;
    stageOneActor3 = null;
    stageOneActor4 = null;
    stageOneActor5 = null;
    stageOnePortrait = null;
    stageTwoActor1 = null;
    stageTwoActor2 = null;
    stageTwoActor3 = null;
    stageTwoActor4 = null;
    stageTwoActor5 = null;
    stageTwoActor6 = null;
    stageTwoPortrait = null;
    stageThreeActor1 = null;
    stageThreeActor2 = null;
    stageThreeActor3 = null;
    stageThreePortrait1 = null;
    stageThreePortrait2 = null;
    barImage = null;
    stageThreeBackground = null;
    dialogVisible = false;
    dialogOpen = 0;
    actorOffsetX = 0;
    actorOffsetY = 0;
    actorVisible = false;
    // One entry per parallax layer, matched by the last argument of drawScrollingLayer.
    layerTicks = new int[] { 0, 0, 0, 0 };
    layerOffsets = new int[] { 0, 0, 0, 0 };
    streaksRespawn = true;
    random = new Random();
  }

  /**
   * Sets the default font, then renders either the current scene or, when paused, a black screen
   * with two red lines of pause text.
   */
  public final void draw(Graphics graphics)
  {
    graphics.setFont(Fonts.defaultFont);
    switch (sceneState)
    {
    case 0:
      drawScene(graphics);
      return;
    case 1:
      // Anchor 17 is TOP|HCENTER, so both lines are centred on x 160.
      graphics.setColor(0);
      graphics.fillRect(0, 0, 320, 240);
      graphics.setColor(16711680);
      graphics.drawString("游戏暂停", 160, 105, 17);
      graphics.drawString("按任意键继续", 160, 135, 17);
    }
  }

  /**
   * Renders a 240×320 layout: the scene lives in the band from y 36 to 284, and the letterbox bars
   * and skip label are drawn over both ends after the switch. Most sprites are advanced by
   * update() right after drawing, so a sprite updated twice in one frame animates twice as fast.
   */
  private void drawScene(Graphics graphics)
  {
    switch (sceneIndex)
    {
    case 0:
      // Sky fill first, then the layers from far to near, so later draws cover earlier ones.
      graphics.setColor(210, 233, 244);
      graphics.fillRect(0, 0, 240, 320);

      // Layer 0 shifts 1 pixel every 2 ticks, layer 1 1 pixel per tick, layer 2 2 pixels and layer
      // 3 3 pixels per tick, on top of scrollX, which gives the parallax.
      drawScrollingLayer(graphics, farLayer, 38, 2, 1, 0);
      cloud1.setPosition(scrollX + 300, 70);
      cloud1.draw(graphics);
      cloud2.setPosition(scrollX + 185, 85);
      cloud2.draw(graphics);
      cloud3.setPosition(scrollX + 120, 50);
      cloud3.draw(graphics);
      cloud4.setPosition(scrollX + 400, 100);
      cloud4.draw(graphics);
      cloud1.update();
      cloud2.update();
      cloud3.update();
      cloud4.update();
      cloud5.update();
      drawScrollingLayer(graphics, middleLayer, 102, 1, 1, 1);

      drawScrollingLayer(graphics, nearLayer, 134, 1, 2, 2);
      scenery1.setPosition(scrollX + 30, 125);
      scenery1.draw(graphics);
      scenery2.setPosition(scrollX + 410, 270);
      scenery2.draw(graphics);
      scenery3.setPosition(scrollX + 465, 95);
      scenery3.draw(graphics);

      drawScrollingLayer(graphics, frontLayer, 150, 1, 3, 3);
      // Anchor 20 is TOP|LEFT, used for nearly every draw here; the two backdrop copies sit 240
      // pixels apart at scrollX-93 and scrollX+147.
      graphics.drawImage(backdropImage, scrollX + 192 - 45 - 240, 184, 20);
      graphics.drawImage(backdropImage, scrollX + 192 - 45, 184, 20);
      graphics.drawImage(propImage, scrollX + 432 - 45, 200, 20);

      // Before step 3 these figures use this first layout; from step 3, while the portrait and
      // dialog slide out, the block under step >= 3 below replaces it.
      if (step < 3)
      {
        introActor1.setPosition(scrollX + 93, 218);
        introActor1.draw(graphics);
        introActor1.update();
      }

      // direction is set before each copy is drawn, and update() is called once afterwards, so all
      // copies of a sprite share one animation frame.
      introActor2.direction = 0;
      introActor2.setPosition(scrollX + 302, 270);
      introActor2.draw(graphics);
      if (step < 3)
      {
        introActor2.setPosition(scrollX + 6, 209);
        introActor2.draw(graphics);
      }
      introActor3.direction = 1;
      if (step < 3)
      {
        introActor3.setPosition(scrollX + 172, 247);
        introActor3.draw(graphics);
      }
      introActor3.direction = 0;
      introActor3.setPosition(scrollX + 323, 205);
      introActor3.draw(graphics);
      if (step < 3)
      {
        introActor3.setPosition(scrollX + 48, 258);
        introActor3.draw(graphics);
      }

      introActor2.update();
      introActor3.update();
      introActor4.update();

      // introActor1 and introActor5 are each drawn twice here and updated after each draw, so from
      // step 3 they animate at double rate.
      if (step >= 3)
      {
        introActor1.setPosition(scrollX + 93, 218);
        introActor1.draw(graphics);
        introActor1.update();

        introActor5.setPosition(scrollX + 137, 283);
        introActor5.draw(graphics);
        introActor5.update();

        introActor4.setPosition(scrollX + 197, 235);
        introActor4.draw(graphics);
        introActor5.setPosition(scrollX + 50, 260);
        introActor5.draw(graphics);
        introActor5.update();
        introActor1.setPosition(scrollX - 10, 209);
        introActor1.draw(graphics);
        introActor1.update();
      }

      // moveOffset + scrollX stays 0 for the first 119 ticks of step 0, so introActor6 holds at x
      // 60 while the background scrolls. It then walks right 2 pixels per tick once scrollX stops
      // at -238.
      introActor6.setPosition(moveOffset + 60 + scrollX, 240);
      introActor6.draw(graphics);
      introActor6.update();
      if (step >= 3)
      {
        introActor6.setPosition(scrollX + 362, 253);
        introActor6.draw(graphics);
      }
      // In step 0, driftOffset and scrollX both drop by 2, so this actor moves left 4 pixels per
      // tick, and 2 once scrollX halts; in step 4 they change in opposite directions and the actor
      // stays still on screen.
      introActor7.setPosition(driftOffset + 440 + 240 + scrollX, 200);
      introActor7.draw(graphics);
      introActor7.update();
      // The portrait is shown while it slides in, during the dialog and while it slides out.
      if ((step == 1) || (step == 2) || (step == 3))
      {
        introPortrait.setPosition(portraitX, 284);
        introPortrait.draw(graphics);
        introPortrait.update();
      }
      // The frame is drawn first, then the name one letter per line at y 78, 103 and 128, clipped
      // around the frame centre. At full size (dialogY 68, height 88, dialogOpen 40) the clip
      // starts at y 72 and is 80 rows high.
      if (dialogVisible)
      {
        drawDialogFrame(graphics);
        graphics.setClip(0, dialogY + dialogHeight / 2 - dialogOpen, 240, dialogOpen << 1);
        // Text x is dialogX + 5, inside the 30-pixel-wide frame.
        drawOutlinedString(graphics, "白", dialogX - 3 + 8, 78, 16777215, 0);
        drawOutlinedString(graphics, "小", dialogX - 3 + 8, 103, 16777215, 0);
        drawOutlinedString(graphics, "荷", dialogX - 3 + 8, 128, 16777215, 0);
        graphics.setClip(0, 0, 240, 320);
      }
      break;
    case 2:
      // Steps 0 to 5 show the stage background and three fixed actors; from step 6 a tile overlay
      // takes their place.
      if ((step >= 0) && (step <= 5))
      {
        graphics.drawImage(stageTwoBackground, 0, 38, 20);
        stageTwoActor1.setPosition(30, 240);
        stageTwoActor1.draw(graphics);
        stageTwoActor1.update();
        stageTwoActor2.setPosition(128, 160);
        stageTwoActor2.draw(graphics);
        stageTwoActor2.update();

        stageTwoActor3.direction = 1;

        stageTwoActor3.setPosition(190, 250);
        stageTwoActor3.draw(graphics);

        stageTwoActor3.update();
      }
      if (step == 2)
      {
        stageTwoActor4.setPosition(60, 190);
        stageTwoActor4.draw(graphics);
        stageTwoActor4.update();
      }
      // One overlay layer: 12 columns by 15 rows of 20-pixel tiles span 240×300, and the clip
      // trims them to the band from y 36 to 284.
      if ((step == 6) || (step == 7) || (step == 8))
      {
        graphics.setClip(0, 36, 240, 248);

        for (int col = 0; col < 12; col++)
        {
          for (int row = 0; row < 15; row++)
          {
            graphics.drawImage(fadeTileImage, 0 + col * 20, 0 + row * 20, 20);
          }
        }

        graphics.setClip(0, 0, 240, 320);
      }
      if ((step == 7) || (step == 8)) drawStreaks(graphics);

      // stageTwoActor5 appears at (95,190) during its step-3 animation and at marker-driven
      // positions during step 7.
      if ((step >= 3) && (actorVisible))
      {
        stageTwoActor5.setPosition(actorOffsetX + 60, actorOffsetY + 190);
        stageTwoActor5.draw(graphics);

        stageTwoActor5.update();
      }
      // stageTwoActor6 walks from x 120 to 180 in step 1 and is no longer drawn once the effect
      // starts at step 7.
      if (step < 7)
      {
        stageTwoActor6.setPosition(moveOffset + 120, 190);
        stageTwoActor6.draw(graphics);

        stageTwoActor6.update();
      }
      if ((step == 4) || (step == 5) || (step == 6))
      {
        stageTwoPortrait.setPosition(portraitX, 284);
        stageTwoPortrait.draw(graphics);

        stageTwoPortrait.update();
      }
      if (dialogVisible)
      {
        drawDialogFrame(graphics);
        graphics.setClip(0, dialogY + dialogHeight / 2 - dialogOpen, 240, dialogOpen << 1);
        drawOutlinedString(graphics, "小", dialogX - 3 + 8, 78, 16777215, 0);
        drawOutlinedString(graphics, "桃", dialogX - 3 + 8, 103, 16777215, 0);
        drawOutlinedString(graphics, "仙", dialogX - 3 + 8, 128, 16777215, 0);
        graphics.setClip(0, 0, 240, 320);
      }
      // Drawn after the overlay, streaks and dialog, so at steps 7 and 8 this actor appears above
      // all of them.
      if (step >= 7)
      {
        stageTwoActor4.setPosition(50, 190);
        stageTwoActor4.draw(graphics);

        stageTwoActor4.update();
      }
      // Fade-in at step 0 draws 3 - fadeTimer/4 layers: 3 for ticks 0-3, 2 for ticks 4-7, 1 for
      // 8-11 and none for 12-15; show() leaves step 0 at tick 16.
      if (step == 0)
      {
        graphics.setClip(0, 36, 240, 248);

        for (int pass = 0; pass < 3 - fadeTimer / 4; pass++)
        {
          for (int col = 0; col < 12; col++)
          {
            for (int row = 0; row < 15; row++)
            {
              graphics.drawImage(fadeTileImage, 0 + col * 20, 0 + row * 20, 20);
            }
          }
        }
        graphics.setClip(0, 0, 240, 320);
      }
      // Fade-out at step 8 draws fadeTimer/4 layers: 1 during the wait with fadeTimer at 4, rising
      // to 4 at 16-19 before the scene changes at 20.
      if (step == 8)
      {
        graphics.setClip(0, 36, 240, 248);

        for (int pass = 0; pass < fadeTimer / 4; pass++)
        {
          for (int col = 0; col < 12; col++)
          {
            for (int row = 0; row < 15; row++)
            {
              graphics.drawImage(fadeTileImage, 0 + col * 20, 0 + row * 20, 20);
            }
          }
        }

        graphics.setClip(0, 0, 240, 320);
      }
      break;
    case 3:
      // Unlike scene 2, the overlay is drawn first here, so the actors below appear on top of it.
      if (step >= 6)
      {
        graphics.setClip(0, 36, 240, 248);

        for (int col = 0; col < 12; col++)
        {
          for (int row = 0; row < 15; row++)
          {
            graphics.drawImage(fadeTileImage, 0 + col * 20, 0 + row * 20, 20);
          }
        }

        graphics.setClip(0, 0, 240, 320);
      }
      if (step >= 7) drawStreaks(graphics);
      if (step >= 0)
      {
        if (step < 6) graphics.drawImage(stageThreeBackground, 0, 38, 20);
        if (step != 9)
        {
          stageThreeActor1.setPosition(180, 190);
          stageThreeActor1.draw(graphics);

          stageThreeActor1.update();
        }
        stageThreeActor2.setPosition(60 + actorOffsetX, 190 + actorOffsetY);
        stageThreeActor2.draw(graphics);

        stageThreeActor2.update();
      }
      // Particles are hidden while the scene fades in; each is drawn as a 2×2 outline in one of
      // three colours picked by index [5], which overrides the colour set before the loop.
      if ((particles != null) && (step != 0))
      {
        graphics.setColor(255, 0, 0);

        for (int index = 0; index < particles.length; index++)
        {
          switch (particles[index][5])
          {
          case 0:
            graphics.setColor(16776741);
            break;
          case 1:
            graphics.setColor(16776130);
            break;
          case 2:
            graphics.setColor(16659973);
            break;
          }

          graphics.drawRect(particles[index][0], particles[index][1], 1, 1);
        }
      }
      // Both portraits share portraitX: the first is shown for steps 1 to 3, the second for steps
      // 4 to 6.
      if ((step == 1) || (step == 2) || (step == 3))
      {
        stageThreePortrait1.setPosition(portraitX, 284);
        stageThreePortrait1.draw(graphics);

        stageThreePortrait1.update();
      }
      if ((step == 4) || (step == 5) || (step == 6))
      {
        stageThreePortrait2.setPosition(portraitX, 284);
        stageThreePortrait2.draw(graphics);

        stageThreePortrait2.update();
      }
      if (dialogVisible)
      {
        drawDialogFrame(graphics);
        graphics.setClip(0, dialogY + dialogHeight / 2 - dialogOpen, 240, dialogOpen << 1);
        // The first dialog shows question marks in place of a name; from step 4 the second dialog
        // shows the speaker's name.
        if (step <= 3)
        {
          drawOutlinedString(graphics, " ?", dialogX - 3 + 8, 78, 16777215, 0);
          drawOutlinedString(graphics, " ?", dialogX - 3 + 8, 103, 16777215, 0);
          drawOutlinedString(graphics, " ?", dialogX - 3 + 8, 128, 16777215, 0);
        }
        else
        {
          drawOutlinedString(graphics, "韩", dialogX - 3 + 8, 78, 16777215, 0);
          drawOutlinedString(graphics, "湘", dialogX - 3 + 8, 103, 16777215, 0);
          drawOutlinedString(graphics, "子", dialogX - 3 + 8, 128, 16777215, 0);
        }
        graphics.setClip(0, 0, 240, 320);
      }
      // stageThreeActor3 stands at x 120 in steps 8 and 10 and at x 40 in step 9; show() advances
      // each of these steps when its animation reaches the last subframe.
      if (step == 8)
      {
        stageThreeActor3.setPosition(120, 190);
        stageThreeActor3.draw(graphics);

        stageThreeActor3.update();
      }
      if (step == 9)
      {
        stageThreeActor3.setPosition(40, 190);
        stageThreeActor3.draw(graphics);

        stageThreeActor3.update();
      }
      if (step == 10)
      {
        stageThreeActor3.setPosition(120, 190);
        stageThreeActor3.draw(graphics);

        stageThreeActor3.update();
      }
      if (step == 11)
      {
        // white flashes: every 4th frame first, then every 2nd, then solid
        if (counter <= 20 ? counter % 4 == 0 : counter > 40 || counter % 2 == 0)
        {
          // Counter values 4, 8 and so on up to 20 flash, then every even value up to 40, then
          // every tick from 41 to 60 fills the whole screen, band and bars included.
          graphics.setColor(255, 255, 255);
          graphics.fillRect(0, 0, 240, 320);
        }
      }
      // Fade-in with the same 3 - fadeTimer/4 layer count as in scene 2.
      if (step == 0)
      {
        graphics.setClip(0, 36, 240, 248);

        for (int pass = 0; pass < 3 - fadeTimer / 4; pass++)
        {
          for (int col = 0; col < 12; col++)
          {
            for (int row = 0; row < 15; row++)
            {
              graphics.drawImage(fadeTileImage, 0 + col * 20, 0 + row * 20, 20);
            }
          }
        }
        graphics.setClip(0, 0, 240, 320);
      }
      break;
    // Scene 1's step 0 draws only a full overlay on every fourth tick; from step 1 the background
    // and actors appear under an overlay that thins out.
    case 1:
      if (step == 0)
      {
        graphics.setClip(0, 36, 240, 248);

        // fadeTimer values 0, 4, 8 and 12 draw the overlay.
        if (fadeTimer % 4 == 0)
        {
          for (int col = 0; col < 12; col++)
          {
            for (int row = 0; row < 15; row++)
            {
              graphics.drawImage(fadeTileImage, 0 + col * 20, 0 + row * 20, 20);
            }
          }
        }

        graphics.setClip(0, 0, 240, 320);
      }
      else if (step > 0)
      {
        // The background and three actors stop at step 5, stageOneActor2 at step 6, leaving the
        // overlay and the effect.
        if (step < 5)
        {
          graphics.drawImage(stageOneBackground, 0, 38, 20);

          stageOneActor1.setPosition(108, 108);
          stageOneActor1.draw(graphics);

          stageOneActor1.update();
        }
        if (step <= 5)
        {
          stageOneActor2.setPosition(moveOffset + 27, 186);
          stageOneActor2.draw(graphics);

          stageOneActor2.update();
        }

        if (step < 5)
        {
          stageOneActor3.setPosition(25, 220);
          stageOneActor3.draw(graphics);

          stageOneActor3.update();

          stageOneActor4.setPosition(204, 250);
          stageOneActor4.draw(graphics);

          stageOneActor4.update();
        }
      }
      if (step == 1)
      {
        graphics.setClip(0, 36, 240, 248);

        for (int pass = 0; pass < 3 - fadeTimer / 4; pass++)
        {
          for (int col = 0; col < 12; col++)
          {
            for (int row = 0; row < 15; row++)
            {
              graphics.drawImage(fadeTileImage, 0 + col * 20, 0 + row * 20, 20);
            }
          }
        }

        graphics.setClip(0, 0, 240, 320);
      }
      if ((step == 3) || (step == 4) || (step == 5))
      {
        stageOnePortrait.setPosition(portraitX, 284);
        stageOnePortrait.draw(graphics);

        stageOnePortrait.update();
      }
      if (dialogVisible)
      {
        drawDialogFrame(graphics);

        graphics.setClip(0, dialogY + dialogHeight / 2 - dialogOpen, 240, dialogOpen << 1);
        // This name has two characters, so the middle line at y 103 is left empty.
        drawOutlinedString(graphics, "紫", dialogX - 3 + 8, 78, 16777215, 0);
        drawOutlinedString(graphics, "娟", dialogX - 3 + 8, 128, 16777215, 0);
        graphics.setClip(0, 0, 240, 320);
      }

      // One overlay layer at steps 5 and 6, drawn over the dialog and the portrait.
      if ((step == 5) || (step == 6))
      {
        graphics.setClip(0, 36, 240, 248);

        for (int col = 0; col < 12; col++)
        {
          for (int row = 0; row < 15; row++)
          {
            graphics.drawImage(fadeTileImage, 0 + col * 20, 0 + row * 20, 20);
          }
        }

        graphics.setClip(0, 0, 240, 320);
      }

      if ((step == 6) || (step == 7)) drawStreaks(graphics);

      // Updated before it is drawn, unlike most sprites; show() moves to step 7 when this sprite's
      // player reaches its last subframe.
      if (step == 6)
      {
        stageOneActor5.setPosition(45, 200);
        stageOneActor5.update();
        stageOneActor5.draw(graphics);
      }

      // introActor7 from scene 0 keeps drifting left here, because show() lowers driftOffset every
      // tick of scene 1.
      if (step < 6)
      {
        introActor7.setPosition(driftOffset + 440 + 240 + scrollX, 200);
        introActor7.draw(graphics);

        introActor7.update();
      }
      if (step == 7)
      {
        graphics.setClip(0, 36, 240, 248);

        // fadeTimer enters step 7 at 4, so the layer count runs from 2 at ticks 4-7 up to 5 at
        // 16-19; show() changes scene at 20.
        for (int pass = 0; pass < fadeTimer / 4 + 1; pass++)
        {
          for (int col = 0; col < 12; col++)
          {
            for (int row = 0; row < 15; row++)
            {
              graphics.drawImage(fadeTileImage, 0 + col * 20, 0 + row * 20, 20);
            }
          }
        }

        graphics.setClip(0, 0, 240, 320);
      }
      break;
    }

    // The left 120 pixels of barImage are drawn at x 120, and the left 160 pixels mirrored
    // (transform 2, TRANS_MIRROR) at x -40, covering -40..120, so the two halves meet at the
    // centre; the top bar is at y 1 and the bottom bar at y 283.
    graphics.drawRegion(barImage, 0, 0, 120, 36, 0, 120, 1, 20);
    graphics.drawRegion(barImage, 0, 0, 160, 36, 2, -40, 1, 20);

    graphics.drawRegion(barImage, 0, 0, 120, 36, 0, 120, 283, 20);
    graphics.drawRegion(barImage, 0, 0, 160, 36, 2, -40, 283, 20);

    // Black outlines around both bars, then the skip label near the bottom right.
    graphics.setColor(0, 0, 0);
    graphics.drawRect(0, 0, 239, 37);
    graphics.drawRect(0, 282, 239, 37);
    graphics.setColor(0, 0, 0);
    graphics.drawString("跳过", 200, 290, 20);
  }

  /**
   * This is the per-tick update. While playing, it keeps the music in line with
   * GameState.soundEnabled, advances the current scene's script by one tick and then checks the
   * skip key; while paused, it stops the music and waits for any key.
   */
  public final void show()
  {
    switch (sceneState)
    {
    case 0:
      // This is re-applied on every tick, so a change to soundEnabled takes effect on the next
      // tick.
      if (GameState.soundEnabled) GameState.midiPlayer.setVolume(GameState.midiPlayer.volume); else GameState.midiPlayer.stop();
      switch (sceneIndex)
      {
      case 0:
        // Step 0 lasts 130 ticks: moveOffset climbs by 2 to 260, and scrollX falls by 2 until
        // moveOffset reaches 240, after which the += 2 below cancels it, so scrollX stops at -238.
        if (step == 0)
        {
          moveOffset += 2;
          scrollX -= 2;
          driftOffset -= 2;

          if (moveOffset >= 240) scrollX += 2;
          if (moveOffset >= 260)
          {
            step = 1;
            portraitX = 240;
            introPortrait.setFrame(0);
          }
        }
        else if (step == 1)
        {
          // The portrait slides in from the right, from 240 down to 20 in 22 ticks.
          portraitX -= 10;
          if (portraitX <= 20)
          {
            step = 2;
            dialogVisible = true;
            // The frame starts at zero size and step 2 recomputes it every tick; dialogOpen is not
            // reset here and still holds the constructor's 0.
            dialogX = 0;
            dialogY = 0;
            dialogWidth = 0;
            dialogHeight = 0;
          }
        }
        else if (step == 2)
        {
          // The frame grows 8 pixels taller per tick around y 112: dialogOpen runs 4, 8, ..., 44,
          // and at 44 the frame is 88 high at y 68 before dialogOpen drops back to 40. Every later
          // tick repeats 44 to 40 with the same frame, so counter measures a 20-tick hold at full
          // size.
          dialogOpen += 4;
          dialogX = 185;
          dialogWidth = 30;
          dialogY = 112 - dialogOpen;

          dialogHeight = (dialogOpen << 1);
          if (dialogOpen >= 43)
          {
            dialogOpen -= 4;
            counter += 1;

            if (counter == 20)
            {
              counter = 0;
              step = 3;
            }
          }
        }
        else if (step == 3)
        {
          // The portrait leaves to the left and the frame to the right at 10 pixels per tick, for
          // 10 ticks until portraitX is -80.
          portraitX -= 10;
          dialogX += 10;

          if (portraitX <= -80)
          {
            dialogVisible = false;
            step = 4;
          }
        }
        else if (step == 4)
        {
          // scrollX and driftOffset move in opposite directions, so the background scrolls back
          // while introActor7 holds still; driftOffset goes from -260 to -490 in 115 ticks, and
          // the actor turns at -360, on tick 50.
          scrollX += 2;
          driftOffset -= 2;

          if (driftOffset <= -360)
          {
            introActor7.direction = 0;
          }
          if (driftOffset <= -490)
          {
            // scrollX is left at -8, which scene 1 still uses to place introActor7.
            sceneIndex = 1;
            step = 0;
          }
        }
        break;
      case 1:
        // Runs before the step chain, on every tick of scene 1.
        driftOffset -= 1;

        if (step == 0)
        {
          fadeTimer += 1;
          if (fadeTimer == 16)
          {
            fadeTimer = 0;
            step = 1;
          }
        }
        else if (step == 1)
        {
          fadeTimer += 1;
          if (fadeTimer == 16)
          {
            fadeTimer = 0;
            portraitX = 0;
            moveOffset = 0;
            // stageOneActor2 walks with frame 4 facing direction 1 for the 60 ticks of step 2,
            // moving from x 27 to 147.
            stageOneActor2.setFrame(4);
            stageOneActor2.direction = 1;
            step = 2;
          }
        }
        else if (step == 2)
        {
          moveOffset += 2;

          if (moveOffset >= 120)
          {
            // The walk ends with frame 0 and direction 0, and the portrait is parked at x 240
            // ready to slide in.
            stageOneActor2.setFrame(0);
            stageOneActor2.direction = 0;
            portraitX = 240;
            step = 3;
          }
        }
        else if (step == 3)
        {
          portraitX -= 10;

          if (portraitX <= 0)
          {
            step = 4;
            dialogVisible = true;
            dialogX = 0;
            dialogY = 0;
            dialogWidth = 0;
            dialogHeight = 0;
            // Unlike in scene 0, dialogOpen is reset here, since the previous dialog left it at
            // 40.
            dialogOpen = 0;
          }
        }
        else if (step == 4)
        {
          dialogOpen += 4;
          dialogX = 185;
          dialogWidth = 30;
          dialogY = 112 - dialogOpen;

          dialogHeight = (dialogOpen << 1);
          if (dialogOpen >= 43)
          {
            dialogOpen -= 4;
            counter += 1;

            if (counter == 20)
            {
              // Streaks are built here, one step before they are first updated, and fadeTimer
              // restarts for step 5.
              initStreaks();
              fadeTimer = 0;
              counter = 0;
              step = 5;
            }
          }
        }
        else if (step == 5)
        {
          updateStreaks();

          fadeTimer += 1;

          // fadeTimer is capped at 4, so step 7's fade-out starts from two layers.
          if (fadeTimer >= 4) fadeTimer = 4;

          portraitX -= 10;
          dialogX += 10;

          if (portraitX <= -120)
          {
            dialogVisible = false;
            step = 6;
          }
        }
        else if (step == 6)
        {
          updateStreaks();

          // Wait for stageOneActor5, drawn from step 6, to reach its last subframe.
          if (stageOneActor5.player.getSubFrame() == stageOneActor5.player.getSubFrameCount() - 1)
          {
            step = 7;
          }
        }
        else if (step == 7)
        {
          updateStreaks();

          fadeTimer += 1;

          // After 16 more ticks (4 to 20) the fade is complete and scene 2 begins, with
          // stageTwoActor6 set to frame 1 and direction 1.
          if (fadeTimer >= 20)
          {
            fadeTimer = 0;
            step = 0;
            portraitX = 0;
            moveOffset = 0;
            stageTwoActor6.setFrame(1);
            stageTwoActor6.direction = 1;
            moveOffset = 0;
            sceneIndex = 2;
          }
        }
        break;
      case 2:
        if (step == 0)
        {
          fadeTimer += 1;
          if (fadeTimer == 16)
          {
            fadeTimer = 0;
            step = 1;
            moveOffset = 0;
            stageTwoActor6.setFrame(4);
          }
        }
        else if (step == 1)
        {
          // stageTwoActor6 walks 1 pixel per tick for 60 ticks, from x 120 to 180, and then plays
          // frame 1.
          moveOffset += 1;

          if (moveOffset == 60)
          {
            step = 2;
            stageTwoActor6.setFrame(1);
          }
        }
        else if (step == 2)
        {
          // Turns the actor round at the middle of its frame-1 animation and back at its end; with
          // 10 subframes, these happen at subframes 5 and 9.
          if (stageTwoActor6.player.getSubFrame() == stageTwoActor6.player.getSubFrameCount() / 2)
          {
            stageTwoActor6.direction = 0;
          }

          if (stageTwoActor6.player.getSubFrame() == stageTwoActor6.player.getSubFrameCount() - 1)
          {
            stageTwoActor6.direction = 1;
            counter = 0;
            step = 3;
            actorVisible = true;
          }
        }
        else if (step == 3)
        {
          // After 20 ticks, stageTwoActor5 plays frame 1 shifted 35 pixels right; when that
          // animation ends it goes back to frame 0 at its base spot, and the next portrait is
          // parked at -80 off the left edge.
          counter += 1;
          if (counter == 20)
          {
            actorOffsetX = 35;
            stageTwoActor5.setFrame(1);
          }

          if ((counter > 20) && (stageTwoActor5.player.getSubFrame() == stageTwoActor5.player.getSubFrameCount() - 1))
          {
            stageTwoActor5.setFrame(0);
            actorOffsetX = 0;
            counter = 0;
            step = 4;
            portraitX = -80;
          }
        }
        else if (step == 4)
        {
          // This portrait enters from the left, from -80 to 60 in 14 ticks, and its dialog opens
          // at x 35 rather than 185.
          portraitX += 10;
          if (portraitX >= 60)
          {
            step = 5;
            dialogVisible = true;
            dialogX = 0;
            dialogY = 0;
            dialogWidth = 0;
            dialogHeight = 0;
            dialogOpen = 0;
          }
        }
        else if (step == 5)
        {
          dialogOpen += 4;
          dialogX = 35;
          dialogWidth = 30;
          dialogY = 112 - dialogOpen;

          dialogHeight = (dialogOpen << 1);
          if (dialogOpen >= 43)
          {
            dialogOpen -= 4;
            counter += 1;

            if (counter == 20)
            {
              initStreaks();
              fadeTimer = 0;
              counter = 0;
              step = 6;
            }
          }
        }
        else if (step == 6)
        {
          updateStreaks();

          fadeTimer += 1;

          if (fadeTimer >= 4) fadeTimer = 4;

          // A mirror of the earlier exits: the portrait leaves to the right and the frame to the
          // left.
          portraitX += 10;
          dialogX -= 10;

          if (portraitX >= 240)
          {
            dialogVisible = false;
            step = 7;
          }
        }
        else if (step == 7)
        {
          // Each marker of stageTwoActor4's current animation copies its x and y into
          // actorOffsetX/Y, so the last marker wins; a marker whose third value is above 10
          // switches the animation to 3.
          int markerCount = stageTwoActor4.player.countMarkers();

          for (int index = 0; index < markerCount; index++)
          {
            int[] marker = stageTwoActor4.player.findMarker(index);

            actorOffsetX = marker[0];
            actorOffsetY = marker[1];

            if (marker[2] - 10 > 0)
            {
              stageTwoActor4.player.setAnimation(3);
            }

          }

          // Animation 3 returns to 0 once it reaches its last subframe.
          if ((stageTwoActor4.player.getAnimation() == 3) && (stageTwoActor4.player.getSubFrame() == stageTwoActor4.player.getSubFrameCount() - 1)) {
            stageTwoActor4.player.setAnimation(0);
          }
          // stageTwoActor5 disappears seven subframes before the end, for example at subframe 23
          // of 30.
          if (stageTwoActor4.player.getSubFrame() == stageTwoActor4.player.getSubFrameCount() - 7)
          {
            actorVisible = false;
          }
          // At the last subframe the sprite is pinned there, and step 8's 20-tick wait begins.
          if (stageTwoActor4.player.getSubFrame() == stageTwoActor4.player.getSubFrameCount() - 1)
          {
            stageTwoActor4.player.setSubFrame(stageTwoActor4.player.getSubFrameCount() - 1);
            counter = 0;
            step = 8;
          }
          updateStreaks();
        }
        else if (step == 8)
        {
          // Pinned again on every tick, because drawScene calls update() on this sprite after
          // drawing it.
          stageTwoActor4.player.setSubFrame(stageTwoActor4.player.getSubFrameCount() - 1);

          updateStreaks();

          counter += 1;

          // After 21 waiting ticks, fadeTimer climbs from 4 to 20 over 16 ticks while drawScene
          // stacks fadeTimer/4 layers.
          if (counter > 20)
          {
            fadeTimer += 1;

            if (fadeTimer >= 20)
            {
              fadeTimer = 0;
              step = 0;
              portraitX = 0;
              moveOffset = 0;
              moveOffset = 0;
              sceneIndex = 3;
              stageThreeActor2.setFrame(1);

              // 40 particles: x is 0..239, and y is 280 plus nextInt % 40, which keeps its sign,
              // so 241..319; dx is -4..4, rise is 1..5 per tick, and the colour index is 0..2.
              particles = new int[40][6];

              for (int index = 0; index < particles.length; index++)
              {
                particles[index][0] = Math.abs(random.nextInt() % 240);
                particles[index][1] = (random.nextInt() % 40 + 280);
                particles[index][2] = (random.nextInt() % 5);
                particles[index][3] = (Math.abs(random.nextInt() % 5) + 1);
                particles[index][4] = Math.abs(random.nextInt() % 2);
                particles[index][5] = Math.abs(random.nextInt() % 3);
              }

              stageThreeActor2.direction = 1;
            }
          }
        }

        break;
      case 3:
        if (step == 0)
        {
          // Particles move from the start of scene 3 even though drawScene hides them at step 0;
          // the call after the step chain runs as well, so in this step they move twice per tick.
          updateParticles();

          fadeTimer += 1;
          if (fadeTimer == 16)
          {
            fadeTimer = 0;
            step = 1;
            moveOffset = 0;
            portraitX = 240;
            // stageThreeActor1 switches to frame 2, and the first portrait is parked at 240 ready
            // to slide in.
            stageThreeActor1.setFrame(2);
          }
        }
        else if (step == 1)
        {
          portraitX -= 10;
          if (portraitX <= 0)
          {
            step = 2;
            dialogVisible = true;

            dialogX = 0;
            dialogY = 0;
            dialogWidth = 0;
            dialogHeight = 0;
            dialogOpen = 0;
            counter = 0;
          }
        }
        else if (step == 2)
        {
          dialogOpen += 4;
          dialogX = 185;
          dialogWidth = 30;
          dialogY = 112 - dialogOpen;

          dialogHeight = (dialogOpen << 1);

          if (dialogOpen >= 43)
          {
            dialogOpen -= 4;
            counter += 1;
            if (counter == 20)
            {
              fadeTimer = 0;
              counter = 0;
              step = 3;
            }
          }
        }
        else if (step == 3)
        {
          portraitX -= 10;
          dialogX += 10;

          // After 10 ticks the portrait reaches -100 and is moved to -80, the start point for the
          // second portrait, which enters from the left.
          if (portraitX <= -100)
          {
            portraitX = -80;
            dialogVisible = false;
            step = 4;
          }
        }
        else if (step == 4)
        {
          portraitX += 10;
          if (portraitX >= 60)
          {
            step = 5;
            dialogVisible = true;

            dialogX = 0;
            dialogY = 0;
            dialogWidth = 0;
            dialogHeight = 0;
            dialogOpen = 0;

            counter = 0;
          }
        }
        else if (step == 5)
        {
          dialogOpen += 4;
          dialogX = 35;
          dialogWidth = 30;
          dialogY = 112 - dialogOpen;

          dialogHeight = (dialogOpen << 1);
          if (dialogOpen >= 43)
          {
            dialogOpen -= 4;
            counter += 1;

            if (counter == 20)
            {
              initStreaks();
              fadeTimer = 0;
              counter = 0;
              step = 6;
            }
          }
        }
        else if (step == 6)
        {
          updateStreaks();

          fadeTimer += 1;

          if (fadeTimer >= 4) fadeTimer = 4;

          portraitX += 10;
          dialogX -= 10;

          // The portrait keeps moving off screen while counter runs 21 more ticks before step 7
          // starts.
          if (portraitX >= 240)
          {
            counter += 1;
            if (counter > 20)
            {
              counter = 0;
              portraitX = 0;
              dialogVisible = false;
              step = 7;
              // stageThreeActor2 plays frame 1 shifted 70 pixels right, to x 130, until that
              // animation ends.
              stageThreeActor2.setFrame(1);
              actorOffsetX = 70;
            }
          }
        }
        else if (step == 7)
        {
          updateStreaks();
          if (stageThreeActor2.player.getSubFrame() == stageThreeActor2.player.getSubFrameCount() - 1)
          {
            stageThreeActor2.setFrame(0);
            actorOffsetX = 0;
            step = 8;
          }
        }
        else if (step == 8)
        {
          updateStreaks();
          // Wait for stageThreeActor3, first drawn at step 8 at x 120, to finish its animation.
          if (stageThreeActor3.player.getSubFrame() == stageThreeActor3.player.getSubFrameCount() - 1)
          {
            actorOffsetX = 0;
            step = 9;
          }
        }
        else if (step == 9)
        {
          updateStreaks();
          // Same marker handling as scene 2 step 7: stageThreeActor3's markers move
          // stageThreeActor2 while stageThreeActor3 is drawn at x 40.
          int markerCount = stageThreeActor3.player.countMarkers();

          for (int index = 0; index < markerCount; index++)
          {
            int[] marker = stageThreeActor3.player.findMarker(index);

            actorOffsetX = marker[0];
            actorOffsetY = marker[1];

            if (marker[2] - 10 > 0)
            {
              stageThreeActor3.player.setAnimation(3);
            }

          }

          if ((stageThreeActor3.player.getAnimation() == 3) && (stageThreeActor3.player.getSubFrame() == stageThreeActor3.player.getSubFrameCount() - 1)) {
            stageThreeActor3.player.setAnimation(0);
          }
          if (stageThreeActor3.player.getSubFrame() == stageThreeActor3.player.getSubFrameCount() - 1)
          {
            step = 10;
          }
        }
        else if (step == 10)
        {
          updateStreaks();
          if (stageThreeActor3.player.getSubFrame() == stageThreeActor3.player.getSubFrameCount() - 1)
          {
            step = 11;
            counter = 0;
          }
        }
        else if (step == 11)
        {
          updateStreaks();

          // 60 ticks of the white flash in drawScene, then the teardown.
          counter += 1;

          if (counter == 60)
          {
            // Every reference is dropped so System.gc can free the images and sprites; after this
            // the scene can't be drawn again, as drawScene dereferences these fields, and the
            // screen is switched in the same tick.
            farLayer = null;
            middleLayer = null;
            nearLayer = null;
            frontLayer = null;
            cloud1 = null;
            cloud2 = null;
            cloud3 = null;
            cloud4 = null;
            cloud5 = null;
            backdropImage = null;
            propImage = null;
            fadeTileImage = null;
            dialogFrameImage = null;
            stageOneBackground = null;
            scenery1 = null;
            scenery2 = null;
            scenery3 = null;
            introActor1 = null;
            introActor2 = null;
            introActor3 = null;
            introActor4 = null;
            introActor5 = null;
            introActor6 = null;
            introActor7 = null;
            introPortrait = null;
            stageOneActor1 = null;
            stageOneActor2 = null;
            stageOneActor3 = null;
            stageOneActor4 = null;
            stageOneActor5 = null;
            stageOnePortrait = null;
            stageTwoActor1 = null;
            stageTwoActor2 = null;
            stageTwoActor3 = null;
            stageTwoActor4 = null;
            stageTwoBackground = null;
            stageTwoActor5 = null;
            // The loading screen's progress value is set to 70 before the switch.
            LoadingScreen.percent = 70;
            barImage = null;
            stageTwoActor6 = null;
            stageTwoPortrait = null;
            stageThreeActor1 = null;
            stageThreeActor2 = null;
            stageThreeActor3 = null;
            stageThreePortrait1 = null;
            stageThreePortrait2 = null;
            sceneIndex = 0;
            stageThreeBackground = null;
            System.gc();
            GameScreen.setScreen(new LoadingScreen(new MenuScreen()));
            KeyState.reset();
          }

        }

        // Runs on every tick of scene 3, including step 0 and the tick of step 11's teardown.
        updateParticles();
      }
      // Key code 65536, in any scene, runs the same teardown as the end of scene 3 and leaves for
      // the menu at once.
      if (KeyState.wasKeyPressed(65536))
      {
        farLayer = null;
        middleLayer = null;
        nearLayer = null;
        frontLayer = null;
        cloud1 = null;
        cloud2 = null;
        cloud3 = null;
        cloud4 = null;
        cloud5 = null;
        backdropImage = null;
        propImage = null;
        fadeTileImage = null;
        dialogFrameImage = null;
        stageOneBackground = null;
        scenery1 = null;
        scenery2 = null;
        scenery3 = null;
        introActor1 = null;
        introActor2 = null;
        introActor3 = null;
        introActor4 = null;
        introActor5 = null;
        introActor6 = null;
        introActor7 = null;
        introPortrait = null;
        stageOneActor1 = null;
        stageOneActor2 = null;
        stageOneActor3 = null;
        stageOneActor4 = null;
        stageOneActor5 = null;
        stageOnePortrait = null;
        stageTwoActor1 = null;
        stageTwoActor2 = null;
        stageTwoActor3 = null;
        stageTwoActor4 = null;
        stageTwoBackground = null;
        stageTwoActor5 = null;
        LoadingScreen.percent = 70;
        barImage = null;
        stageTwoActor6 = null;
        stageTwoPortrait = null;
        stageThreeActor1 = null;
        stageThreeActor2 = null;
        stageThreeActor3 = null;
        stageThreePortrait1 = null;
        stageThreePortrait2 = null;
        sceneIndex = 0;
        stageThreeBackground = null;
        System.gc();
        GameScreen.setScreen(new LoadingScreen(new MenuScreen()));
        KeyState.reset();
      }
      break;
    case 1:
      // While paused the music is stopped on every tick, any key held resumes play, and KeyState
      // is reset on every tick either way.
      GameState.midiPlayer.stop();
      if (KeyState.pressedKeys != 0)
      {
        sceneState = 0;
      }
      KeyState.reset();
    }
  }

  /**
   * Loads every resource: eight images, 38 sprites from spriteDefs entries 150..187 in field
   * order, and the story music. LoadingScreen.percent goes from 0 to 100 around the load, and this
   * must run before show() or draw() uses the scene.
   */
  public final void hide()
  {
    LoadingScreen.percent = 0;
    backdropImage = MathUtil.loadImage("/story/backdrop.png");
    propImage = MathUtil.loadImage("/story/prop.png");
    fadeTileImage = MathUtil.loadImage("/story/fade.png");
    dialogFrameImage = MathUtil.loadImage("/story/frame.png");
    stageOneBackground = MathUtil.loadImage("/story/stage1.png");
    stageTwoBackground = MathUtil.loadImage("/story/stage2.png");
    barImage = MathUtil.loadImage("/story/bar.png");
    stageThreeBackground = MathUtil.loadImage("/story/stage3.png");
    farLayer = storySprite(0);
    middleLayer = storySprite(1);
    nearLayer = storySprite(2);
    frontLayer = storySprite(3);
    cloud1 = storySprite(4);
    cloud2 = storySprite(5);
    cloud3 = storySprite(6);
    cloud4 = storySprite(7);
    cloud5 = storySprite(8);
    scenery1 = storySprite(9);
    scenery2 = storySprite(10);
    scenery3 = storySprite(11);
    introActor1 = storySprite(12);
    introActor2 = storySprite(13);
    introActor3 = storySprite(14);
    introActor4 = storySprite(15);
    introActor5 = storySprite(16);
    introActor6 = storySprite(17);
    introActor7 = storySprite(18);
    introPortrait = storySprite(19);
    stageOneActor1 = storySprite(20);
    stageOneActor2 = storySprite(21);
    stageOneActor3 = storySprite(22);
    stageOneActor4 = storySprite(23);
    stageOneActor5 = storySprite(24);
    stageOnePortrait = storySprite(25);
    stageTwoActor1 = storySprite(26);
    stageTwoActor2 = storySprite(27);
    stageTwoActor3 = storySprite(28);
    stageTwoActor4 = storySprite(29);
    stageTwoActor5 = storySprite(30);
    stageTwoActor6 = storySprite(31);
    stageTwoPortrait = storySprite(32);
    stageThreeActor1 = storySprite(33);
    stageThreeActor2 = storySprite(34);
    stageThreeActor3 = storySprite(35);
    stageThreePortrait1 = storySprite(36);
    stageThreePortrait2 = storySprite(37);
    GameState.midiPlayer.playResource("/common/01.mid", GameState.midiPlayer.volume);
    // The menu cover and title are loaded here, and the returned images are not kept.
    MathUtil.loadImage("/menu/cover.png");
    MathUtil.loadImage("/menu/title.png");
    LoadingScreen.percent = 100;
  }

  /**
   * The intro's sprites are the entries of Assets.spriteDefs from STORY_SPRITES on, in field order.
   */
  private static AnimatedSprite storySprite(int index)
  {
    // Index 37, the highest one used, reads spriteDefs[187], so that array needs at least 188
    // entries.
    return new AnimatedSprite(Assets.spriteDefs[STORY_SPRITES + index]);
  }

  // Draws a horizontally wrapping layer twice side by side and advances its scroll offset.
  private void drawScrollingLayer(Graphics graphics, AnimatedSprite layer, int y, int interval, int shift, int index)
  {
    // Places two copies of the layer side by side at scrollX minus this layer's offset. Example:
    // width 240, scrollX -238 and offset 100 give firstX -338 and secondX -98; firstX is wholly
    // left of 0 (-338 + 240 < 0), so it moves right by 480 to 142, and the copies cover -98..382.
    int baseX = scrollX;
    int[] bounds = layer.player.getCellData();
    int width = bounds[2];
    int firstX = baseX - layerOffsets[index];
    int secondX = baseX + width - layerOffsets[index];

    while (firstX + width < 0)
      firstX += width * 2;

    if (secondX + width < 0)
      secondX += width * 2;

    layer.setPosition(firstX, y + 0);
    layer.draw(graphics);
    layer.setPosition(secondX, y + 0);
    layer.draw(graphics);

    layer.update();

    // ticks is tested before it is incremented, so the offset grows by shift once every interval
    // calls: with interval 2 on the 3rd, 5th, 7th call and so on, and with interval 1 on every
    // call after the first.
    if (layerTicks[index] >= interval)
    {
      layerOffsets[index] = layerOffsets[index] + shift;
      layerTicks[index] = 0;
    }

    // Wrapping at the width keeps the offset in 0..width-1, so the two copies stay next to each
    // other.
    if (layerOffsets[index] >= width)
    {
      layerOffsets[index] = 0;
    }

    layerTicks[index]++;
  }

  private void drawDialogFrame(Graphics graphics) {
    // A nine-slice frame: a solid blue fill, the four 8×8 corner cells, and the four edge cells
    // tiled over dialogWidth-16 or dialogHeight-16 pixels; the centre cell isn't drawn, so the
    // fill shows through in the middle.
    graphics.setColor(51, 138, 195);
    graphics.fillRect(dialogX, dialogY, dialogWidth, dialogHeight);

    graphics.drawRegion(dialogFrameImage, 0, 0, 8, 8, 0, dialogX, dialogY, 20);
    graphics.drawRegion(dialogFrameImage, 16, 0, 8, 8, 0, dialogX + dialogWidth - 8, dialogY, 20);
    MathUtil.drawTiledRegion(graphics, dialogFrameImage, 8, 0, 8, 8, 0, dialogWidth - 16, 8, dialogX + 8, dialogY, 20);
    MathUtil.drawTiledRegion(graphics, dialogFrameImage, 0, 8, 8, 8, 0, 8, dialogHeight - 16, dialogX, dialogY + 8, 20);
    MathUtil.drawTiledRegion(graphics, dialogFrameImage, 16, 8, 8, 8, 0, 8, dialogHeight - 16, dialogX + dialogWidth - 8, dialogY + 8, 20);
    MathUtil.drawTiledRegion(graphics, dialogFrameImage, 8, 16, 8, 8, 0, dialogWidth - 16, 8, dialogX + 8, dialogY + dialogHeight - 8, 20);
    graphics.drawRegion(dialogFrameImage, 0, 16, 8, 8, 0, dialogX, dialogY + dialogHeight - 8, 20);
    graphics.drawRegion(dialogFrameImage, 16, 16, 8, 8, 0, dialogX + dialogWidth - 8, dialogY + dialogHeight - 8, 20);
  }

  // Draws white text with a one-pixel black outline; color and style are ignored.
  public static void drawOutlinedString(Graphics graphics, String text, int x, int y, int color, int style)
  {
    // Eight black copies at every one-pixel offset, diagonals included, then the white copy on
    // top; anchor 20 is TOP|LEFT, so x and y give the top-left of the text.
    graphics.setColor(0);
    graphics.drawString(text, x + 1, y, 20);
    graphics.drawString(text, x, y - 1, 20);
    graphics.drawString(text, x - 1, y, 20);
    graphics.drawString(text, x, y + 1, 20);
    graphics.drawString(text, x + 1, y + 1, 20);
    graphics.drawString(text, x - 1, y - 1, 20);
    graphics.drawString(text, x + 1, y - 1, 20);
    graphics.drawString(text, x - 1, y + 1, 20);
    graphics.setColor(16777215);
    graphics.drawString(text, x, y, 20);
  }

  private void initStreaks()
  {
    // x is 240 + nextInt % 100, which keeps its sign, so 141..339, and some streaks start already
    // on screen; y is 36..283 inside the band, speed is 10..29, length is 20..39 and the colour
    // variant is 0..2.
    streaks = new int[40][5];

    for (int index = 0; index < streaks.length; index++)
    {
      streaks[index][0] = (random.nextInt() % 100 + 240);
      streaks[index][1] = (36 + Math.abs(random.nextInt() % (320 - 72)));
      streaks[index][2] = (Math.abs(random.nextInt() % 20) + 10);
      streaks[index][3] = (Math.abs(random.nextInt() % 20) + 20);
      streaks[index][4] = Math.abs(random.nextInt() % 3);
    }

    // Respawning is switched on each time the streaks are rebuilt.
    streaksRespawn = true;
  }

  private void updateStreaks()
  {
    for (int index = 0; index < streaks.length; index++)
    {
      // A streak is gone once its right end, x + length, is left of 0. It then gets fresh random
      // values as in initStreaks, or, with respawning off, is parked at (-10,-10) with speed 0 and
      // length 1, which stays off screen and is parked again on each call.
      if (streaks[index][0] + streaks[index][3] < 0)
      {
        if (streaksRespawn)
        {
          streaks[index][0] = (random.nextInt() % 100 + 240);
          streaks[index][1] = (36 + Math.abs(random.nextInt() % (320 - 72)));
          streaks[index][2] = (Math.abs(random.nextInt() % 20) + 10);
          streaks[index][3] = (Math.abs(random.nextInt() % 20) + 20);
          streaks[index][4] = Math.abs(random.nextInt() % 3);
        }
        else
        {
          streaks[index][0] = -10;
          streaks[index][1] = -10;
          streaks[index][2] = 0;
          streaks[index][3] = 1;
        }
      }
      else streaks[index][0] -= streaks[index][2];
    }
  }

  private void drawStreaks(Graphics graphics)
  {
    graphics.setColor(255, 255, 255);

    // Each streak is two one-pixel lines, on rows y and y+1, running from x to x + length in a
    // pair of colours chosen by the variant.
    for (int index = 0; index < streaks.length; index++)
    {
      if (streaks[index][4] == 0)
      {
        graphics.setColor(14613884);
        graphics.drawLine(streaks[index][0], streaks[index][1], streaks[index][0] + streaks[index][3], streaks[index][1]);
        graphics.setColor(16713216);
        graphics.drawLine(streaks[index][0], streaks[index][1] + 1, streaks[index][0] + streaks[index][3], streaks[index][1] + 1);
      }
      else if (streaks[index][4] == 1)
      {
        graphics.setColor(13565951);
        graphics.drawLine(streaks[index][0], streaks[index][1], streaks[index][0] + streaks[index][3], streaks[index][1]);
        graphics.setColor(15565);
        graphics.drawLine(streaks[index][0], streaks[index][1] + 1, streaks[index][0] + streaks[index][3], streaks[index][1] + 1);
      }
      else if (streaks[index][4] == 2)
      {
        graphics.setColor(8426455);
        graphics.drawLine(streaks[index][0], streaks[index][1], streaks[index][0] + streaks[index][3], streaks[index][1]);
        graphics.setColor(1245288);
        graphics.drawLine(streaks[index][0], streaks[index][1] + 1, streaks[index][0] + streaks[index][3], streaks[index][1] + 1);
      }
    }
  }

  private void updateParticles()
  {
    for (int index = 0; index < particles.length; index++)
    {
      // A particle respawns once it leaves through the left, the right or the top; x equal to 240
      // still counts as inside.
      if ((particles[index][0] < 0) || (particles[index][0] > 240) || (particles[index][1] < 0))
      {
        particles[index][0] = Math.abs(random.nextInt() % 240);
        particles[index][1] = (random.nextInt() % 40 + 280);
        particles[index][2] = (random.nextInt() % 5);
        particles[index][3] = (Math.abs(random.nextInt() % 5) + 1);
        particles[index][4] = Math.abs(random.nextInt() % 2);
        particles[index][5] = Math.abs(random.nextInt() % 3);
      }
      else
      {
        // Otherwise it drifts by dx and rises by its speed, so (100, 300, -2, 3) becomes (98,
        // 297).
        particles[index][0] += particles[index][2];
        particles[index][1] -= particles[index][3];
      }
    }
  }
}
