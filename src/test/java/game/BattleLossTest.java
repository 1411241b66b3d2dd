/*
 * Drives a fight to a loss: each pass pins the hero's HP at 1 and presses OK in states 20, 25, 2
 * and 21 so the enemy's turns come round. The test expects the billing panel to be active at state
 * 31 and presses the left soft key there. It then requires the main menu within 40 seconds and
 * battleResult 1.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J6's losses: past the trial the revive offer (billing, not paid) ends the game at the main menu. */
public class BattleLossTest {
	@Test
	public void aLostFightPastTheTrialOffersTheReviveAndEndsAtTheMainMenu() throws Exception {
		Game game = BattleTest.startFight();
		((boolean[]) game.get("GameState", "flags"))[512] = true;
		BattleTest.awaitCommand(game);
		boolean offered = false;
		long end = System.currentTimeMillis() + 40000;
		while (!"MainMenuScreen".equals(game.screenName())) {
			assertTrue(System.currentTimeMillis() < end);
			// Other screens may show between the battle and the main menu; only the battle screen
			// is driven.
			if (!"TitleScene".equals(game.screenName())) {
				Game.sleep(50);
				continue;
			}
			int st = BattleTest.state(game);
			Object hero = BattleTest.fighter(game, "units", 0);
			if ((Integer) Game.field(hero, "hp") > 1) {
				Game.setField(hero, "hp", 1);
			}
			if (st == 31 && !offered) {
				Game.sleep(300);
				assertTrue((Boolean) Game.field(game.get("cn.com.garrevel.GameMIDlet", "commonPay"), "active"));
				offered = true;
				game.press(-6);                              // the revive's SMS: not paid
			} else if (st == 20 || st == 25 || st == 2 || st == 21) {
				game.press(-5);
			} else {
				Game.sleep(50);
			}
		}
		assertTrue(offered);
		assertEquals(1, game.get("GameState", "battleResult"));
	}
}
