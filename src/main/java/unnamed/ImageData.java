package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A shop's stock from a script (data: 0 equipment, 1 item; palette: ids; indices: prices), and the
 * picture of the map that the shop is drawn over.
 */
public final class ImageData {
	public static Image screenshot;
	public byte[] data;
	public int[] palette;
	public int[] indices;
}
