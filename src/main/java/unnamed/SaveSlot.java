package unnamed;

/**
 * A save slot's header: used or not, and the date (values-width-height) and time (depth:time) it
 * was written.
 */
public final class SaveSlot {
	public boolean value;
	public int values;
	public int width;
	public int height;
	public int depth;
	public int time;
}
