/*
 * Plays and draws a sprite described by TileData tables. An animation is a frame range in xs, each
 * frame names a cell and a hold time in ys, and each cell is a run of four-value records in
 * widths, drawn as image parts or shapes. setAnimation must run first, because it sets the frame
 * count and the current cell; advance then steps one tick per call, and paint draws the current
 * cell. Subclasses supply the origin, the flip mode and the end-of-animation action.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SpriteRenderer
{
  private TileData data;
  private int animation;
  private int subFrame;
  private int subFrameCount;
  /**
   * 0, the default, loops playback back to the first frame; a negative value makes advance call
   * onAnimationEnd instead.
   */
  private int loopFrame;
  private int tick;
  private int cell;
  /**
   * findMarker and getCellData return these same arrays, so each call overwrites what the previous
   * call returned.
   */
  private int[] resultBuffer = new int[4];
  private int[] cellBuffer = new int[4];

  public SpriteRenderer(TileData data)
  {
    this.data = data;
  }

  public final void setAnimation(int animation)
  {
    this.animation = animation;
    // xs holds two entries per animation, the first and last frame index, inclusive: xs[4] = 10
    // and xs[5] = 13 give animation 2 four frames.
    int i = this.animation << 1;
    this.subFrameCount = (this.data.xs[(i + 1)] - this.data.xs[i] + 1);
    setSubFrame(0);
  }

  public final int getAnimation()
  {
    return this.animation;
  }

  public final int getSubFrameCount()
  {
    return this.subFrameCount;
  }

  public final int getSubFrame()
  {
    return this.subFrame;
  }

  public final int getLoopFrame()
  {
    return this.loopFrame;
  }

  public final void setLoopFrame(int loopFrame)
  {
    this.loopFrame = loopFrame;
  }

  public final int[] getCellData()
  {
    // ys holds four entries per frame, with the cell id first; tags holds four entries per cell,
    // and those are copied into the shared buffer.
    int i = this.data.xs[(this.animation << 1)] + this.subFrame;
    this.cell = this.data.ys[(i << 2)];
    for (int j = 0; j < 4; j++)
    {
      this.cellBuffer[j] = this.data.tags[((this.cell << 2) + j)];
    }
    return this.cellBuffer;
  }

  public final void setSubFrame(int subFrame)
  {
    this.subFrame = subFrame;
    this.tick = 0;
    int i = this.data.xs[(this.animation << 1)] + subFrame;
    this.cell = this.data.ys[(i << 2)];
  }

  public final int countMarkers()
  {
    int count = 0;
    // codes gives each cell's start and end offsets into widths, whose records are four values
    // each: part, x, y and type. Only type 15 records are counted here.
    int pos = this.data.codes[(this.cell << 1)];
    int end = this.data.codes[((this.cell << 1) + 1)];
    while (pos < end)
    {
      pos += 3;
      int type = (byte)this.data.widths[pos++];
      if (type != 15)
        continue;
      count++;
    }
    return count;
  }

  public final int[] findMarker(int index)
  {
    // found counts type 15 records in order, so index 0 is the first one; if there are fewer
    // markers, the loop ends and null is returned.
    int found = -1;
    int pos = this.data.codes[(this.cell << 1)];
    int end = this.data.codes[((this.cell << 1) + 1)];
    while (pos < end)
    {
      int part = this.data.widths[pos++];
      int x = this.data.widths[pos++];
      int y = this.data.widths[pos++];
      int type = (byte)this.data.widths[pos++];
      if (type != 15)
        continue;
      found++;
      if (found != index)
        continue;
      // sizes holds a width and height per part. Flip 1 mirrors x about the origin: x 5 with width
      // 10 gives -15. The origin is not added here.
      int sizeIndex = part << 1;
      this.resultBuffer[2] = this.data.sizes[sizeIndex];
      this.resultBuffer[3] = this.data.sizes[(sizeIndex + 1)];
      int flip;
      if ((flip = getFlipMode()) == 1)
        x = -x - this.resultBuffer[2];
      else if (flip == 2)
        y = -y - this.resultBuffer[3];
      this.resultBuffer[0] = x;
      this.resultBuffer[1] = y;
      return this.resultBuffer;
    }
    return null;
  }

  public final void advance()
  {
    int i = this.data.xs[(this.animation << 1)] + this.subFrame;
    // Compares tick with the frame's hold at ys offset 1. setSubFrame zeroes tick, but this path
    // then sets it to 1, so with hold 2 a frame chosen through setSubFrame lasts three calls and
    // frames reached here last two.
    if (this.tick < this.data.ys[((i << 2) + 1)])
    {
      this.tick += 1;
      return;
    }
    if (this.subFrame >= this.subFrameCount - 1)
    {
      // The frame stays on the last one, so every later call reaches here and calls onAnimationEnd
      // again until the animation or frame is changed.
      if (this.loopFrame < 0)
      {
        onAnimationEnd();
        return;
      }
      this.subFrame = (this.loopFrame - 1);
    }
    setSubFrame(this.subFrame + 1);
    this.tick += 1;
  }

  public final void paint(Graphics g)
  {
    int pos = this.data.codes[(this.cell << 1)];
    int end = this.data.codes[((this.cell << 1) + 1)];
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    while (pos < end)
    {
      int part = this.data.widths[pos++];
      int x = this.data.widths[pos++];
      int y = this.data.widths[pos++];
      int type = (byte)this.data.widths[pos++];
      // 偶数类型为图片块，奇数类型为几何图形
      if ((type & 0x1) == 0)
      {
        // Image type bytes pack the image index in bits 3 to 7 and a transform in bits 0 to 2; the
        // top two bits of the transform are the part's own flip.
        int imageIndex = (byte)((type & 0xF8) >> 3);
        int transform = type & 0x7;
        int partFlip = (byte)(transform >> 1);
        int rectIndex = part << 2;
        int srcX = this.data.heights[(rectIndex++)];
        int srcY = this.data.heights[(rectIndex++)];
        int width = this.data.heights[(rectIndex++)];
        int height = this.data.heights[(rectIndex++)];
        byte flip = getFlipMode();

        byte mode;
        // Equal flips cancel to 0, a zero flip leaves the other one, and two different nonzero
        // flips give 3, both axes; part flip 1 with sprite flip 2 gives mode 3.
        if (partFlip == flip)
          mode = 0;
        else if ((partFlip == 0) || (flip == 0))
          mode = (byte)(partFlip + flip);
        else
          mode = 3;
        if (flip == 1)
          x = -x - width;
        else if (flip == 2)
          y = -y - height;
        Image image = (Image)this.data.payloads[imageIndex];
        // Flipping the whole image moves the part within it: in a 64-wide image, a part at srcX 8
        // with width 16 ends up at 64 - 16 - 8 = 40.
        if (mode == 1)
          srcX = image.getWidth() - width - srcX;
        else if (mode == 2)
          srcY = image.getHeight() - height - srcY;
        else if (mode == 3)
        {
          srcX = image.getWidth() - width - srcX;
          srcY = image.getHeight() - height - srcY;
        }
        x += getOriginX();
        y += getOriginY();
        // Clipping to the part's box and offsetting the whole image by the source corner shows
        // only the part; anchor 20 is TOP | LEFT.
        g.setClip(x, y, width, height);
        switch (mode)
        {
        case 0:
          g.drawImage(image, x - srcX, y - srcY, 20);
          break;
        case 1:
          // 8192, 16384 and 24576 are the DirectGraphics FLIP_HORIZONTAL, FLIP_VERTICAL and
          // combined flags.
          DirectUtils.getDirectGraphics(g).drawImage(image, x - srcX, y - srcY, 20, 8192);
          break;
        case 2:
          DirectUtils.getDirectGraphics(g).drawImage(image, x - srcX, y - srcY, 20, 16384);
          break;
        case 3:
          DirectUtils.getDirectGraphics(g).drawImage(image, x - srcX, y - srcY, 20, 24576);
          break;
        default:
          break;
        }
      }
      else if ((type == 1) || (type == 3))
      {
        int index = part * 5;
        int width = this.data.frames[index];
        int height = this.data.frames[(index + 1)];
        int startAngle = this.data.frames[(index + 2)];
        int arcAngle = this.data.frames[(index + 3)];
        int color = this.data.frames[(index + 4)];
        boolean filled = type == 3;

        int flip;
        if ((flip = getFlipMode()) == 1)
        {
          x = -x - width;
          // Mirroring reflects the angle span: start 0 with arc 90 becomes 180 - 90 = 90
          // horizontally, 270 vertically, and 180 for flip 3.
          startAngle = (180 - (startAngle + arcAngle)) % 360;
        }
        else if (flip == 2)
        {
          y = -y - height;
          startAngle = (360 - (startAngle + arcAngle)) % 360;
        }
        else if (flip == 3)
        {
          x = -x - width;
          y = -y - height;
          startAngle = (startAngle + 180) % 360;
        }
        x += getOriginX();
        y += getOriginY();
        g.setColor(color);
        if (filled)
          g.fillArc(x, y, width, height, startAngle, arcAngle);
        else
          g.drawArc(x, y, width, height, startAngle, arcAngle);
      }
      else
      {
        if ((type == 7) || (type == 9))
        {
          int index = part * 3;
          int width = this.data.offsets[index];
          int height = this.data.offsets[(index + 1)];
          int color = this.data.offsets[(index + 2)];
          boolean filled = type == 9;

          g.setColor(color);
          int flip;
          if ((flip = getFlipMode()) == 1)
            x = -x - width;
          else if (flip == 2)
            y = -y - height;
          x += getOriginX();
          y += getOriginY();
          if (filled)
            g.fillRect(x, y, width, height);
          else
            g.drawRect(x, y, width, height);
        }
        else if ((type == 11) || (type == 13))
        {
          int index = part * 5;
          int width = this.data.flagsTable[index];
          int height = this.data.flagsTable[(index + 1)];
          int arcWidth = this.data.flagsTable[(index + 2)];
          int arcHeight = this.data.flagsTable[(index + 3)];
          int color = this.data.flagsTable[(index + 4)];
          boolean filled = type == 13;

          int flip;
          if ((flip = getFlipMode()) == 1)
            x = -x - width;
          else if (flip == 2)
            y = -y - height;
          x += getOriginX();
          y += getOriginY();
          g.setColor(color);
          if (filled)
            g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
          else
            g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
        }
        else if (type == 5)
        {
          int index = part * 3;
          int endX = this.data.durations[index];
          int endY = this.data.durations[(index + 1)];
          int color = this.data.durations[(index + 2)];

          int flip;
          if ((flip = getFlipMode()) == 1)
          {
            x = -x;
            endX = -endX;
          }
          else if (flip == 2)
          {
            y = -y;
            endY = -endY;
          }
          int x1 = x + getOriginX();
          int x2 = endX + getOriginX();
          int y1 = y + getOriginY();
          int y2 = endY + getOriginY();
          g.setColor(color);
          g.drawLine(x1, y1, x2, y2);
        }
      }
      // Restored after every record, because image parts narrow the clip saved above.
      g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }

  protected abstract int getOriginX();

  protected abstract int getOriginY();

  /**
   * 1 mirrors horizontally and 2 vertically; arc drawing also takes 3 as both axes.
   */
  protected abstract byte getFlipMode();

  protected abstract void onAnimationEnd();
}
