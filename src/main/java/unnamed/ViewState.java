package unnamed;

/**
 * A map definition: its name, whether it has a tile layer (chunk x of /media/m_d_map, tileset y)
 * and a picture (width, in m_g_background), and its size in cells and cell size.
 */
public final class ViewState {
	public String name;
	public boolean enabled;
	public boolean focused;
	public int x;
	public int y;
	public int width;
	public int cols;
	public int rows;
	public int height;
	public int speed;
}
