package unnamed;

/**
 * A map definition: its name, whether it has a tile layer (chunk mapChunk of /media/m_d_map, image
 * tileset) and a picture (background, in m_g_background), and its size in cells and cell size.
 */
public final class ViewState {
	public String name;
	public boolean hasTiles;
	public boolean hasStatic;
	public int mapChunk;
	public int tileset;
	public int background;
	public int cols;
	public int rows;
	/**
	 * cols times tileWidth gives the map's width in the units of the cell size.
	 */
	public int tileWidth;
	public int tileHeight;
}
