package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J4: an autorun welcome, an NPC's script (pages, a choice, flags, variables, a condition, effects, a route), a touch event. */
public class EventsTest {
	static boolean dialog(Game game) throws Exception {
		// Either flag counts as a dialog: an active one waits for OK, while a blocking prompt
		// closes by itself.
		return (Boolean) game.get("GameState", "dialogActive") || (Boolean) game.get("GameState", "dialogBlocking");
	}

	/** Presses OK until the dialog closes. */
	static void closeDialog(Game game) throws Exception {
		// Twelve presses at most, so a dialog that never closes fails the assert instead of
		// hanging.
		for (int i = 0; i < 12 && dialog(game); i++) {
			game.press(-5);
		}
		assertFalse(dialog(game));
	}

	static void waitFor(Game game, String field, Object value) throws Exception {
		Game.await(field + " = " + value, 15000, () -> value.equals(game.get("GameState", field)));
	}

	/** Turns pages with OK until a page with this text shows. */
	static void untilText(Game game, String text) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		// Checks the page before pressing, so a page already on screen is not turned past.
		while (true) {
			Object bubble = game.get("GameState", "dialog");
			if (dialog(game) && text.equals(Game.field(bubble, "text"))) {
				return;
			}
			assertTrue("waited for " + text, System.currentTimeMillis() < end);
			if (dialog(game)) {
				game.press(-5);
			} else {
				Game.sleep(20);
			}
		}
	}

	static Game newGame() throws Exception {
		Game game = Game.start();
		game.toMainMenu();
		// Row 6 is the new game.
		game.menu(6);
		game.waitScreen("SceneHost");
		// The welcome runs by itself on the new map and must be closed before any other input.
		waitFor(game, "dialogActive", true);                 // the autorun welcome
		closeDialog(game);
		return game;
	}

	/** Puts the hero on a cell facing the given arrow key's direction. */
	static void stand(Game game, int col, int row, int key) throws Exception {
		Game.invoke(game.get("GameState", "player"), "setPosition", col, row);
		// The arrow press turns the hero toward that key, so OK then acts on the cell in front.
		game.press(key);
	}

	@Test
	public void scriptsRunDialogsChoicesFlagsConditionsEffectsAndRoutes() throws Exception {
		Game game = newGame();
		boolean[] flags = (boolean[]) game.get("GameState", "flags");
		// Flag 160 is set by the autorun welcome.
		assertTrue(flags[160]);

		stand(game, 7, 5, -4);                               // facing the elder
		game.press(-5);
		waitFor(game, "dialogActive", true);
		assertEquals("村长", game.get("DialogBubble", "title"));
		assertNotNull(game.get("DialogBubble", "portrait"));
		game.press(-5);
		game.press(-5);
		waitFor(game, "selectMode", true);                   // the choice: 问路 / 告辞
		game.press(-5);
		untilText(game, "看，天要变了。");                  // vars[0] is 1, below 2: the else page
		assertTrue(flags[150]);
		assertEquals(1, ((int[]) game.get("GameState", "vars"))[0]);

		Object scene = game.get("SceneHost", "currentScene");
		// Layer 2 is the dog that the script moves.
		Object dog = ((Object[]) Game.field(scene, "layers"))[2];
		int dogX = (Integer) Game.field(dog, "x");
		long end = System.currentTimeMillis() + 10000;
		boolean rained = false;
		boolean dogMoved = false;
		// The rain and the dog's move are sampled while waiting, since either may be over before
		// the blocking prompt opens.
		while (!(Boolean) game.get("GameState", "dialogBlocking")) {
			rained |= ((Number) Game.field(scene, "state")).intValue() == 1;
			dogMoved |= (Integer) Game.field(dog, "x") != dogX;
			assertTrue(System.currentTimeMillis() < end);
			Game.sleep(10);
		}
		assertTrue(rained);
		assertTrue(dogMoved);
		// The script switches the music to track 1.
		assertEquals(1, Game.field(game.get("GameState", "midiPlayer"), "currentTrack"));
		waitFor(game, "dialogBlocking", false);              // the prompt over the dog closes by itself
		// Gives the rain state time to go back to 0.
		Game.sleep(300);
		assertEquals(0, ((Number) Game.field(scene, "state")).intValue());

		stand(game, 11, 9, -3);                              // pushing into the stele, a touch event
		// Held, not pressed: the touch event fires on pushing into the stele.
		game.hold(-3);
		waitFor(game, "dialogActive", true);
		game.release(-3);
		closeDialog(game);
	}
}
