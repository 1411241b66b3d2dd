package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1: logos, the sound question, the intro, the title and the main menu. */
public class StartTest {
	/**
	 * The test runs through logos, sound question, intro and title, pressing keys only where each
	 * screen waits for one.
	 */
	@Test
	public void startsThroughTheLogosTheSoundQuestionTheIntroAndTheTitleToTheMainMenu() throws Exception {
		Game game = Game.start();
		game.waitScreen("SoundSettingScene");
		game.press(-4);                       // RIGHT: sound off
		game.press(-5);                       // OK
		assertFalse((Boolean) game.get("GameState", "soundEnabled"));
		game.waitScreen("StoryScene");
		game.press(-7);                       // the right soft key skips the intro
		game.waitScreen("MenuScreen");
		// OK on the title screen opens the main menu.
		game.press(-5);
		game.waitScreen("MainMenuScreen");
		assertEquals(1, game.number("state"));
		// Turning sound off still leaves a MIDI player in place.
		assertTrue(game.get("GameState", "midiPlayer") != null);
	}
}
