/*
 * Checks that LinkedCollection keeps Depth items sorted on insert, indexes and removes by
 * position, and steps through its items with a cursor.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LinkedCollectionTest
{
	public static class Depth implements Matcher
	{
		final int y;

		Depth(int y)
		{
			this.y = y;
		}

		/**
		 * Matches when this item's y is below the other's, so an item placed before its first
		 * match keeps the list ascending.
		 */
		public boolean matches(Object other)
		{
			return this.y < ((Depth) other).y;
		}
	}

	@Test
	public void insertBeforeKeepsTheMatcherOrderAndIndexingWorksFromBothEnds()
	{
		LinkedCollection list = new LinkedCollection();
		int[] ys = {5, 1, 9, 3, 7};
		for (int i = 0; i < ys.length; i++)
			list.insertBefore(new Depth(ys[i]));
		int[] order = {1, 3, 5, 7, 9};
		for (int i = 0; i < order.length; i++)
			assertEquals(order[i], ((Depth) list.get(i)).y);

		// In 1, 3, 5, 7, 9, index 3 holds 7; once it is removed, 9 moves to index 3.
		assertEquals(7, ((Depth) list.removeAt(3)).y);
		assertEquals(4, list.size());
		assertEquals(9, ((Depth) list.get(3)).y);
	}

	@Test
	public void nextCyclesThroughTheSentinel()
	{
		LinkedCollection list = new LinkedCollection();
		list.add("a");
		list.add("b");
		// The cursor starts on the sentinel, so next() answers null until reset(); after the last
		// item it answers null once, then wraps.
		assertNull(list.next());
		assertNull(list.next());
		list.reset();
		assertEquals("a", list.next());
		assertEquals("b", list.next());
		assertNull(list.next());
		assertEquals("a", list.next());
	}
}
