package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Reads images from a packed resource; in its plainest form a pack holds each image as a plain
 * PNG under its own name.
 */
public final class ResourcePngReader {
	private final String packPath;

	public ResourcePngReader(String packPath) {
		this.packPath = packPath;
	}

	public static boolean resourceExists(String path) {
		// path.getClass() is String's class, so path must be absolute to resolve from the jar
		// root.
		return path.getClass().getResourceAsStream(path) != null;
	}

	public Image loadImage(String name) {
		// Keeps the pack path up to its last slash: "/a/pack" and "x.png" give "/a/x.png". With no
		// slash, the name alone is used.
		return MathUtil.loadImageDirect(this.packPath.substring(0, this.packPath.lastIndexOf('/') + 1) + name);
	}
}
