package unnamed;

/**
 * A save slot's header: used or not, and the date (year-month-day) and time (hour:minute) it
 * was written.
 */
public final class SaveSlot {
	public boolean used;
	public int year;
	/**
	 * 1 to 12: saveSlot stores Calendar's zero-based month plus one.
	 */
	public int month;
	public int day;
	public int hour;
	public int minute;
}
