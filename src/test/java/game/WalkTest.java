package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J3, J5, J11: new game, walking, map changes, and back to the main menu. */
public class WalkTest {
	private static int at(Object actor, String field) throws Exception {
		return (Integer) Game.field(actor, field);
	}

	/**
	 * Holds every key at once, so two keys give a diagonal, then releases them and waits 150 ms
	 * before any position is read.
	 */
	private static void walk(Game game, long millis, int... keys) throws Exception {
		for (int key : keys) {
			game.hold(key);
		}
		Game.sleep(millis);
		for (int key : keys) {
			game.release(key);
		}
		Game.sleep(150);
	}

	private static Object hero(Game game) throws Exception {
		return game.get("GameState", "player");
	}

	private static Object label(Game game) throws Exception {
		return Game.field(game.get("SceneHost", "currentScene"), "label");
	}

	/**
	 * Waits up to 20 s until both the label matches and SceneHost is the shown screen, since the
	 * label alone can match while another screen is up.
	 */
	private static void waitLabel(Game game, String name) throws Exception {
		Game.await(name, 20000, () -> name.equals(label(game)) && "SceneHost".equals(game.screenName()));
	}

	@Test
	public void newGameWalksWarpsAndReturnsToTheMainMenu() throws Exception {
		Game game = Game.start();
		game.toMainMenu();
		game.menu(6);
		game.waitScreen("SceneHost");
		assertEquals("青石村", label(game));
		EventsTest.waitFor(game, "dialogActive", true);      // the village's welcome
		EventsTest.closeDialog(game);
		Object hero = hero(game);
		assertEquals(5, at(hero, "col"));

		walk(game, 1500, -3);                          // LEFT into the wall: stops on column 1
		assertEquals(24, at(hero, "x"));
		walk(game, 1500, -1);                          // UP: row 1
		assertEquals(24, at(hero, "y"));
		walk(game, 400, -4, -2);                       // RIGHT and DOWN together: a diagonal
		assertTrue(at(hero, "x") > 24 && at(hero, "y") > 24);
		walk(game, 2500, -4);
		assertTrue(at(game.get("GameState", "map"), "scrollX") > 0);   // the view follows

		game.press(114);                               // '1' without flag 151: the notice
		assertTrue((Boolean) game.get("MapScene", "flagNotOpen"));
		game.press(-5);
		assertFalse((Boolean) game.get("MapScene", "flagNotOpen"));
		game.press(110);                               // '9' toggles the talisman
		assertTrue(((boolean[]) game.get("GameState", "flags"))[131]);

		((boolean[]) game.get("GameState", "flags"))[151] = true;
		game.press(114);
		waitLabel(game, "六道空间");
		assertEquals(64, game.get("GameState", "sceneId"));

		game.call("GameState", "newGame");             // back in the village, next to its warp cell
		game.set("GameState", "sceneId", 1);
		((boolean[]) game.get("GameState", "flags"))[485] = true;
		waitLabel(game, "青石村");
		EventsTest.waitFor(game, "dialogActive", true);      // the welcome again: a new game's flags
		EventsTest.closeDialog(game);
		Game.invoke(hero(game), "setPosition", 26, 10);
		walk(game, 700, -4);                           // onto the warp cell (28, 10)
		waitLabel(game, "竹林小径");
		assertEquals(2, at(hero(game), "col"));
		assertEquals(3, at(hero(game), "direction"));

		Game.invoke(hero(game), "setPosition", 17, 7);   // the sign whose condition is false
		// A short tap right faces the sign before OK talks to it.
		walk(game, 100, -4);
		game.press(-5);
		Game.sleep(300);
		assertTrue((Boolean) game.get("GameState", "dialogActive"));
		// Two OKs close the dialog; the unchanged label shows the false condition kept the hero
		// here.
		game.press(-5);
		game.press(-5);
		assertEquals("竹林小径", label(game));

		game.call("GameState", "newGame");
		((boolean[]) game.get("GameState", "flags"))[485] = true;
		waitLabel(game, "青石村");
		EventsTest.waitFor(game, "dialogActive", true);      // the welcome again: a new game's flags
		EventsTest.closeDialog(game);
		Game.invoke(hero(game), "setPosition", 11, 5);   // the gatekeeper's script ends with op43
		walk(game, 100, -4);
		// Cleared here so only exceptions raised by the gatekeeper's script are counted.
		Game.thrown.clear();
		game.press(-5);
		Game.sleep(300);
		game.press(-5);
		game.press(-5);
		game.waitScreen("MainMenuScreen");
		// Gives any late exception from the ended script time to be recorded before the check.
		Game.sleep(300);
		assertTrue("op43 ends its script: " + Game.thrown, Game.thrown.isEmpty());
		// A new game from the menu must start normally again after op43.
		game.menu(6);
		waitLabel(game, "青石村");
		EventsTest.waitFor(game, "dialogActive", true);      // the welcome again: a new game's flags
		EventsTest.closeDialog(game);
	}
}
