/*
 * Contract for objects that draw to a Graphics and take show and hide calls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Renderable {
    void draw(Graphics g);
    void show();
    void hide();
    
}
