package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A shop's stock from a script (kinds: 0 equipment, 1 item; ids; prices), and the picture
 * of the map that the shop is drawn over.
 */
public final class ImageData {
	/**
	 * Static: one picture for any shop, captured by SceneHost just before the shop opens.
	 */
	public static Image screenshot;
	public byte[] kinds;
	public int[] ids;
	public int[] prices;
}
