package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J8: the save screen writes a slot with its date; Continue lists the slots and resumes a used one. */
public class SaveTest {
	@Test
	public void savesIntoASlotAndContinueResumesItOrShowsAnEmptySlotsNotice() throws Exception {
		Game game = Game.start();
		game.toMainMenu();
		game.menu(5);                                        // Continue with no record at all
		// State 2 is the slot list; OK on an empty slot gives state 8 and OK again returns to it.
		assertEquals(2, game.number("state"));
		game.press(-5);
		assertEquals(8, game.number("state"));                        // 无记录
		game.press(-5);
		assertEquals(2, game.number("state"));
		game.press(-7);
		game.menu(6);
		game.waitScreen("SceneHost");
		EventsTest.waitFor(game, "dialogActive", true);
		EventsTest.closeDialog(game);

		// Set to distinct values so the checks after loading can only pass if the slot restored
		// them.
		game.set("GameState", "gold", 1234);
		((boolean[]) game.get("GameState", "flags"))[200] = true;
		((int[]) game.get("GameState", "itemCounts"))[3] = 7;
		EventsTest.stand(game, 8, 13, -2);                   // the scholar's script opens the save screen (op40)
		game.press(-5);
		game.waitScreen("LevelTable");
		game.press(-2);                                      // slot 1
		game.press(-5);
		Object[] records = (Object[]) game.get("GameState", "records");
		assertTrue((Boolean) Game.field(records[1], "used"));
		// The slot is stamped with the current year.
		assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR), Game.field(records[1], "year"));
		game.press(-7);
		game.waitScreen("SceneHost");
		// The map's left soft key opens the same save screen.
		game.press(-6);                                      // the map's left soft key: the same screen
		game.waitScreen("LevelTable");
		game.press(-7);
		game.waitScreen("SceneHost");

		EventsTest.stand(game, 11, 5, -4);                   // the gatekeeper: to the main menu
		game.press(-5);
		EventsTest.closeDialog(game);
		game.waitScreen("MainMenuScreen");
		// Gold is cleared so that 1234 after loading can only come from slot 1.
		game.set("GameState", "gold", 0);
		game.menu(5);
		game.press(-2);                                      // slot 1
		game.press(-5);
		game.waitScreen("SceneHost");
		assertEquals(1234, game.get("GameState", "gold"));
		assertTrue(((boolean[]) game.get("GameState", "flags"))[200]);
		assertEquals(7, ((int[]) game.get("GameState", "itemCounts"))[3]);
		assertEquals(8, Game.field(game.get("GameState", "player"), "col"));
		assertEquals(13, Game.field(game.get("GameState", "player"), "row"));
		// Slot 0 was never written and stays unused.
		assertFalse((Boolean) Game.field(records[0], "used"));
	}
}
