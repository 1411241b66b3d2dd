/*
 * Base holder of position, size, speed, hit points and parts for game objects.
 */
package unnamed;

public class Entity {
   public int hp;
   public Block[] parts;
   public Animation body;
   public boolean alive;
   public int x;
   public int y;
   public int width;
   public int height;
   public int speed;
}
