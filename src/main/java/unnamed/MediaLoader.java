package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/** Media management class */
public final class MediaLoader {
	private static Image[] anime, backgrounds, faces, heads, icons, tiles;
	private static byte[][] animData;
	public static TileData[] sprites;
	private static TileData[] spriteSets;
	public static final String[] mediaPaths = {"/media/m_g_anime",
			"/media/m_g_background", "/media/m_g_face", "/media/m_g_head",
			"/media/m_g_icon", "/media/m_g_tiles"};
	
	public MediaLoader() {
		init();
	}
	
	public static void init() {
		anime = null;
		backgrounds = null;
		faces = null;
		heads = null;
		icons = null;
		tiles = null;
		
		for (int i=0; i<mediaPaths.length; i++) {
			try {
				// Only the leading count is read here; images stay null until getImage loads them
				// on demand.
				DataInputStream is = new DataInputStream(new Object().getClass().getResourceAsStream(mediaPaths[i]));
				int nFiles = is.readInt();
				
				switch(i) {
					case 0: if (anime == null) anime = new Image[nFiles]; break;
					case 1: if (backgrounds == null) backgrounds = new Image[nFiles]; break;
					case 2: if (faces == null) faces = new Image[nFiles]; break;
					case 3: if (heads == null) heads = new Image[nFiles]; break;
					case 4: if (icons == null) icons = new Image[nFiles]; break;
					case 5: if (tiles == null) tiles = new Image[nFiles]; break;
				}
				is.close();
			} catch (Exception e) {}
		}
		
		animData = null;
		
		try {
			DataInputStream is = new DataInputStream(new Object().getClass().getResourceAsStream("/media/m_d_anu"));
			
			if (animData == null) {
				int nAnims = is.readInt();
				
				animData = new byte[nAnims][];
			}
			
			is.close();
		} catch (Exception e) {}
		
		sprites = null;
		
		try {
			if (sprites == null) {
				sprites = new TileData[Assets.spriteDefs.length];
			}
		} catch (Exception e) {}
		
		spriteSets = null;
		
		try {
			if (spriteSets == null)
				spriteSets = new TileData[Assets.spriteSetNames.length];
		} catch (Exception e) {}
	}
	
	/**
	 * Loads the specified image if not already in memory.
	 * @param type The type of image to get.
	 * @param id The ID number of the image to get.
	 * @return The image data if found, otherwise null.
	 */
	public static Image getImage(final int type, final int id) {
		if (getGroup(type) == null)
			return null;
		
		// An id outside the count read in init throws ArrayIndexOutOfBoundsException.
		if (getGroup(type)[id] == null) {
			final byte[] data = readChunk(mediaPaths[type], id);
			return (getGroup(type)[id] = Image.createImage(data, 0, data.length));
		}
		
		return getGroup(type)[id];
	}
	
	/**
	 * Assembles the specified sprite variant if not already in memory.
	 * @param imgType The index of the sprite in the sprite cache.
	 * @param animType The ID number of the animation to get parts from.
	 * @param ids The ID numbers of the parts to get the images for.
	 * @return The sprite variant data if found, otherwise null.
	 */
	public static TileData getSprite(final int imgType, final int animType, final int ids[]) {
		byte[] data;
		
		if (sprites == null)
			return null;
		
		if (sprites[imgType] == null) {
			// Animation bytes are read once and kept in animData; a null animData makes data null,
			// and readData then fails inside the try below.
			data = (animData == null) ? null : animData[animType] == null ? (animData[animType] = readChunk("/media/m_d_anu", animType)) : animData[animType];
			
			// Load the images for the tile data
			
			final Image[] images = new Image[ids.length];
			
			// Sprite parts always come from the anime image group (type 0), whatever imgType is.
			for (int i=0; i<images.length; i++)
				images[i] = getImage(0, ids[i]);
			
			TileData variant = null;
			
			try {
				variant = AnimatedSprite.readData(new DataInputStream(new ByteArrayInputStream(data)), images);
			} catch (final Exception e) { e.printStackTrace(); }
			
			// A failed read stores null here, so the next call for this imgType tries the whole
			// assembly again.
			return (sprites[imgType] = variant);
		}
		
		return sprites[imgType];
	}
	
	/**
	 * Gets the requested data stored in a big data file.
	 * @param filename The name of the data file to get data from.
	 * @param id The ID number of the item to get.
	 * @return The requested data as a byte array if found, otherwise null.
	 */
	public static byte[] readChunk(final String filename, final int id) {
		byte[] data = null;
		int offset, size;
		
		try {
			final DataInputStream is = new DataInputStream(new Object().getClass().getResourceAsStream(filename));
			is.readInt();
			// Each index entry is two ints (offset, size), so entry id starts 8*id bytes after the
			// count; id 3 skips 24 bytes.
			is.skip(id<<3);
			offset = is.readInt();
			size = is.readInt();
			// The offset counts from the end of the index entry just read, not from the file
			// start, since the stream has already advanced past it.
			is.skip(offset);
			data = new byte[size];
			is.readFully(data, 0, size);
			is.close();
		} catch (Exception e) {}
		
		return data;
	}
	
	/**
	 * Type numbers match the order of mediaPaths; any other value yields null.
	 */
	private static Image[] getGroup(final int group) {
		switch(group) {
		case 0:
			return anime;
		case 1:
			return backgrounds;
		case 2:
			return faces;
		case 3:
			return heads;
		case 4:
			return icons;
		case 5:
			return tiles;
		}
		
		return null;
	}
	
}
