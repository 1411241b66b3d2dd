package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J2: help scrolls and BACK returns, its rows end at line feeds; the sound page; the game centre's request and quit. */
public class MenuPagesTest {
	@Test
	public void helpScrollsTheSoundPageSetsOrCancelsAndTheGameCentreQuits() throws Exception {
		Game game = Game.start();
		game.toMainMenu();

		game.menu(4);
		// State 4 is the help page; 1 is the menu itself.
		assertEquals(4, game.number("state"));
		Object help = Game.field(game.screen(), "helpPage");
		// Holding DOWN scrolls for as long as it is held; 400 ms is enough to move the offset.
		game.hold(-2);
		Game.sleep(400);
		game.release(-2);
		assertTrue(((Number) Game.field(help, "offsetY")).intValue() > 0);
		game.press(-7);
		assertEquals(1, game.number("state"));
		Object rows = game.type("TextScroller").getConstructor(int.class, int.class, String.class)
				.newInstance(0, 0, "甲乙\n丙丁");                // a text with a line feed
		// The line feed begins a new row and stays at the start of that row.
		assertArrayEquals(new String[] { "甲乙", "\n丙丁" }, (String[]) Game.field(rows, "rows"));

		game.menu(3);
		assertEquals(3, game.number("state"));
		game.press(-4);                           // RIGHT: off, then BACK cancels
		game.press(-7);
		// BACK leaves the setting on.
		assertTrue((Boolean) game.get("GameState", "soundEnabled"));
		game.menu(3);
		game.press(-4);
		game.press(-5);                           // OK keeps it
		assertFalse((Boolean) game.get("GameState", "soundEnabled"));
		assertEquals(1, game.number("state"));

		assertTrue(((String) game.get("cn.com.garrevel.GameScreen", "adUrl")).endsWith("brand=garrevel&series=midp2"));
		game.menu(1);
		// State 9 is the game centre's request; OK on it quits the MIDlet.
		assertEquals(9, game.number("state"));
		game.press(-5);
		Game.sleep(300);
		// A null instance shows the MIDlet has quit.
		assertNull(game.get("cn.com.garrevel.GameMIDlet", "instance"));
	}
}
