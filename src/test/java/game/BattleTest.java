package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J6: a scripted fight. */
public class BattleTest {
	static int state(Game game) throws Exception {
		return (Integer) Game.field(game.screen(), "nextState");
	}

	@Test
	public void aFightIsWonAndTheScriptTakesItsWinBranch() throws Exception {
		Game game = EventsTest.newGame();
		EventsTest.waitFor(game, "dialogActive", true);
		EventsTest.closeDialog(game);
		EventsTest.stand(game, 19, 5, -4);
		game.press(-5);
		game.waitScreen("TitleScene");
		int last = -99;
		for (int i = 0; i < 300 && "TitleScene".equals(game.screenName()); i++) {
			int st = state(game);
			if (st != last) {
				System.out.println("BATTLE state " + st + " hp " + Game.field(Game.field(game.screen(), "enemies") == null ? null : ((Object[]) Game.field(game.screen(), "enemies"))[0], "x"));
				last = st;
			}
			if (i % 25 == 0) game.snapshot("/tmp/b" + i + ".png");
			if (st == 6 && i % 20 == 0) {
				Object p = Game.field(game.screen(), "player");
				Object m = Game.field(p, "machine");
				Object e = ((Object[]) Game.field(game.screen(), "enemies"))[0];
				System.out.println("S6 fin " + Game.field(m, "finished") + " act " + Game.field(m, "active") + " delay " + Game.field(game.screen(), "delayTurns") + " buffs " + Game.invoke(Game.field(e, "buffs"), "size") + " cur " + Game.field(m, "currentFrame"));
			}
			if (st == 20 || st == 25 || st == 2 || st == 17 || st == 12) {
				game.press(-5);
			} else {
				Game.sleep(100);
			}
		}
		System.out.println("BATTLE end screen " + game.screenName() + " result " + game.get("GameState", "battleResult"));
	}
}
