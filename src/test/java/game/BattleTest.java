package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J6: a scripted fight: attack, a skill, items on an ally and an enemy, transform's notice, the shop, the end. */
public class BattleTest {
	/**
	 * The battle's nextState; the tests use 20 command, 3 enemy cast, 12 after a win, 28 shop, 29
	 * transform notice, 31 revive offer.
	 */
	static int state(Game game) throws Exception {
		return game.number("nextState");
	}

	static Object fighter(Game game, String side, int index) throws Exception {
		return ((Object[]) Game.field(game.screen(), side))[index];
	}

	static int stat(Game game, String side, String field) throws Exception {
		return (Integer) Game.field(fighter(game, side, 0), field);
	}

	/**
	 * Static and never reset, so they gather what happened over every awaitCommand call in this
	 * JVM.
	 */
	static boolean enemyActed;
	static boolean enemyCast;

	/** Waits, pressing nothing, until the battle asks for the hero's command (state 20). */
	static void awaitCommand(Game game) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (state(game) != 20) {
			Object actor = Game.field(game.screen(), "player");
			// An acting player in mode 1 is an enemy.
			enemyActed |= actor != null && ((Number) Game.field(actor, "mode")).intValue() == 1;
			enemyCast |= state(game) == 3;
			assertTrue("waited for the command menu, state " + state(game), System.currentTimeMillis() < end);
			Game.sleep(20);
		}
		// A short pause so the command menu takes the next key.
		Game.sleep(100);
	}

	static void awaitState(Game game, int wanted) throws Exception {
		Game.await("state " + wanted, 10000, () -> state(game) == wanted);
	}

	/** Moves the cross-shaped command menu to an option (2 items, 3 transform, 4 shop) and presses OK. */
	static void command(Game game, int option) throws Exception {
		int[] keys = {0, -1, -2, -3, -4};
		// Three presses at most; the assert below then fails if the option was not reached.
		for (int i = 0; i < 3 && (Integer) Game.field(game.screen(), "menuCursor") != option; i++) {
			game.press(keys[option]);
		}
		assertEquals(option, Game.field(game.screen(), "menuCursor"));
		game.press(-5);
	}

	static Game startFight() throws Exception {
		Game game = EventsTest.newGame();
		// On 19,5 facing the fight's trigger, OK starts the scripted fight.
		EventsTest.stand(game, 19, 5, -4);
		game.press(-5);
		game.waitScreen("TitleScene");
		return game;
	}

	@Test
	public void theHeroAttacksCastsUsesItemsAndWinsAndTheScriptTakesItsWinBranch() throws Exception {
		Game game = startFight();
		int[] counts = (int[]) game.get("GameState", "itemCounts");
		// One of item 0 and one of item 2 for the two item steps below.
		counts[0] = 1;
		counts[2] = 1;
		awaitCommand(game);
		int hp = stat(game, "enemies", "hp");

		// Up to three tries, since an attack can miss and leave the HP unchanged.
		for (int i = 0; i < 3 && stat(game, "enemies", "hp") == hp; i++) {
			game.press(-5);                                  // skills: entry 0, the normal attack
			game.press(-5);
			game.press(-5);                                  // the first target (a miss is possible)
			awaitCommand(game);
		}
		assertTrue(stat(game, "enemies", "hp") < hp);

		hp = stat(game, "enemies", "hp");
		int mp = stat(game, "units", "mp");
		int casts = 0;
		// casts counts the tries, so the MP check holds even when a cast missed; every cast costs
		// 10 MP.
		for (; casts < 3 && stat(game, "enemies", "hp") == hp; casts++) {
			game.press(-5);
			game.press(-2);                                  // skill 1, 10 MP
			game.press(-5);
			game.press(-5);                                  // its target
			awaitCommand(game);
		}
		assertEquals(mp - 10 * casts, stat(game, "units", "mp"));
		assertTrue(stat(game, "enemies", "hp") < hp);

		Game.setField(fighter(game, "units", 0), "hp", 30);
		command(game, 2);                                    // items: 止血草 on the hero
		game.press(-5);
		game.press(-5);
		awaitCommand(game);
		assertTrue(enemyActed);
		assertTrue(stat(game, "units", "hp") > 30);
		assertEquals(0, counts[0]);

		command(game, 3);                                    // transform without rage: its notice
		awaitState(game, 29);
		game.press(-5);
		awaitCommand(game);
		command(game, 4);                                    // the battle shop, and back
		awaitState(game, 28);
		game.press(-7);
		awaitCommand(game);

		hp = stat(game, "enemies", "hp");
		command(game, 2);                                    // items: 飞刀 on the enemy
		game.press(-5);
		game.press(-5);
		int before = hp;
		// The knife's count and hit change only after its animation, so wait for both before going
		// on.
		Game.await("the knife's hit", 10000, () -> counts[2] == 0 && stat(game, "enemies", "hp") < before);
		long end = System.currentTimeMillis() + 60000;
		while ("TitleScene".equals(game.screenName())) {     // attack until the fight is won
			int st = state(game);
			assertTrue("state " + st, System.currentTimeMillis() < end);
			// The cursor is still on items from the knife; move it back so OK attacks.
			if (st == 20 && (Integer) Game.field(game.screen(), "menuCursor") == 2) {
				game.press(-1);                              // back to the skills option
			} else if (st == 20 || st == 25 || st == 2 || st == 17 || st == 12) {
				game.press(-5);
			} else {
				Game.sleep(50);
			}
		}
		assertEquals(0, game.get("GameState", "battleResult"));
		// The 500 gold a new game starts with, plus 50 from the fight.
		assertEquals(500 + 50, game.get("GameState", "gold"));
		// Item 0 was used up on the hero, so any count now comes from the drop.
		assertTrue("the bandit's drop", counts[0] > 0);
		assertTrue("the bandit cast its skill", enemyCast);
		Object hero = ((Object[]) game.get("GameState", "unitStates"))[0];
		assertTrue((Integer) Game.field(hero, "level") > 1);
		EventsTest.untilText(game, "山贼被打跑了。");
	}
}
