/*
 * Checks pausing on the main menu: hideNotify sets the canvas's paused flag and clears
 * soundEnabled, and the next key resumes and turns the sound back on. While the billing panel is
 * marked active, hideNotify changes neither.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J10: hideNotify pauses and mutes, any key resumes with the sound setting; not while billing. */
public class PauseTest {
	@Test
	public void hideNotifyPausesUntilAKeyAndIsIgnoredWhileTheBillingPanelIsOpen() throws Exception {
		Game game = Game.start();
		game.toMainMenu();
		Object canvas = game.get("cn.com.garrevel.GameMIDlet", "canvas");

		game.hideNotify();
		assertTrue((Boolean) Game.field(canvas, "paused"));
		assertFalse((Boolean) game.get("GameState", "soundEnabled"));
		Object menu = game.screen();
		int index = ((Number) Game.field(menu, "selectedIndex")).intValue();
		game.press(-2);
		assertFalse((Boolean) Game.field(canvas, "paused"));
		assertTrue((Boolean) game.get("GameState", "soundEnabled"));
		// The same key moves the cursor in Game.menu, so an unchanged index shows that the
		// resuming key never reached the menu.
		assertEquals(index, ((Number) Game.field(menu, "selectedIndex")).intValue());

		Game.setField(game.get("cn.com.garrevel.GameMIDlet", "commonPay"), "active", true);
		game.hideNotify();
		assertFalse((Boolean) Game.field(canvas, "paused"));
		assertTrue((Boolean) game.get("GameState", "soundEnabled"));
	}
}
