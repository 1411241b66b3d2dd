/*
 * Holds a queue of ObjectSlots entries, a timeout, speed, margin and x and y arrays. enqueue
 * appends to the queue, and the setters replace the arrays by reference.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Billboard
{
  private int timeout;
  private LinkedCollection queue;
  public int speed;
  private int[] xs;
  private int[] ys;
  public int margin;

  public Billboard(int x, int y, Image image)
  {
    this.queue = new LinkedCollection();
    this.timeout = 120;
  }

  public Billboard(int x, int y, int count, int[] xs, int[] ys, int[] values, Image image)
  {
    this.queue = new LinkedCollection();
    this.timeout = 80;
    this.speed = 20;
    this.xs = xs;
    this.ys = ys;
  }

  public final void setXs(int[] xs)
  {
    this.xs = xs;
  }

  public final void setYs(int[] ys)
  {
    this.ys = ys;
  }

  public final void enqueue(ObjectSlots slots)
  {
    this.queue.add(slots);
  }
}
