package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Test;

/** The battle's rules: normal-attack damage, the normal attack's status, and the two end checks. */
public class BattleRulesTest {
	private static Object run(Object scene, String name, Object... args) throws Exception {
		for (Method m : scene.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(scene, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void damageStatusesAndTheEndChecks() throws Exception {
		Game game = BattleTest.startFight();
		BattleTest.awaitCommand(game);
		Object scene = game.screen();
		Object hero = BattleTest.fighter(game, "units", 0);
		Object enemy = BattleTest.fighter(game, "enemies", 0);

		// damage: (attack - defence) * (85..114 %) * multiplier / 10, here 40 * 10 / 10 give 34..45
		Game.setField(scene, "player", hero);
		Game.setField(hero, "defense", 500);
		Game.setField(hero, "power", 0);                     // no critical hit
		Game.setField(hero, "width", 50);
		Game.setField(enemy, "height", 10);
		Game.setField(enemy, "x", 1000);
		game.set("MathUtil", "random", new Random(7));
		run(scene, "attack", 10, enemy);
		int damage = 1000 - (Integer) Game.field(enemy, "x");
		assertTrue("damage " + damage, damage >= 34 && damage <= 45);

		// the normal attack's status: 中毒 (status 0), with its defence change
		int defence = (Integer) Game.field(enemy, "height");
		run(scene, "updateStatuses", enemy);
		assertEquals(1, Game.invoke(Game.field(enemy, "inventory"), "size"));
		assertEquals("中毒", Game.field(enemy, "label"));
		assertEquals(5, ((int[]) Game.field(enemy, "damage"))[0]);
		assertEquals(defence - 3, Game.field(enemy, "height"));

		// the end checks: every enemy down is a win; every hero down, on an enemy's turn, a loss
		Game.setField(enemy, "x", 0);
		run(scene, "checkBattleEnd");
		assertEquals(12, BattleTest.state(game));
		assertEquals(0, game.get("GameState", "battleResult"));
		Game.setField(scene, "player", enemy);
		Game.setField(hero, "x", 0);
		run(scene, "checkBattleEnd");
		assertEquals(1, game.get("GameState", "battleResult"));
	}
}
