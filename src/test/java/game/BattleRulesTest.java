package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Test;

/**
 * The battle's rules: normal-attack damage, the normal attack's status, the two end checks, a
 * many-player animation's end, and a hero with an empty equipment slot.
 */
public class BattleRulesTest {
	/**
	 * Takes the first declared method with this name and argument count, which reaches the scene's
	 * private steps.
	 */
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
		// High accuracy and no crit keep the hit inside the plain formula's range.
		Game.setField(hero, "accuracy", 500);
		Game.setField(hero, "critRate", 0);                     // no critical hit
		Game.setField(hero, "attack", 50);
		Game.setField(enemy, "defense", 10);
		Game.setField(enemy, "hp", 1000);
		// A seeded Random makes the 85..114 % roll the same on every run.
		game.set("MathUtil", "random", new Random(7));
		run(scene, "attack", 10, enemy);
		int damage = 1000 - (Integer) Game.field(enemy, "hp");
		assertTrue("damage " + damage, damage >= 34 && damage <= 45);

		// the normal attack's status: 中毒 (status 0), with its defence change
		int defence = (Integer) Game.field(enemy, "defense");
		run(scene, "updateStatuses", enemy);
		assertEquals(1, Game.invoke(Game.field(enemy, "statuses"), "size"));
		assertEquals("中毒", Game.field(enemy, "label"));
		assertEquals(5, ((int[]) Game.field(enemy, "statusTurns"))[0]);
		assertEquals(defence - 3, Game.field(enemy, "defense"));

		// the end checks: every enemy down is a win; every hero down, on an enemy's turn, a loss
		Game.setField(enemy, "hp", 0);
		run(scene, "checkBattleEnd");
		// State 12 follows a win.
		assertEquals(12, BattleTest.state(game));
		assertEquals(0, game.get("GameState", "battleResult"));
		// A loss counts only on an enemy's turn, so the enemy is made the acting player first.
		Game.setField(scene, "player", enemy);
		Game.setField(hero, "hp", 0);
		run(scene, "checkBattleEnd");
		assertEquals(1, game.get("GameState", "battleResult"));

		// an animation of several players ends once all have played, and again after a restart
		Object status = ((Object[]) game.get("Assets", "statusDefs"))[0];
		Object ref = ((Object[]) game.get("Assets", "spriteDefs"))[(Integer) Game.field(status, "spriteId")];
		// With 2 as the last argument, two advance calls finish the sprite.
		Object sprite = game.type("AnimatedSprite").getConstructor(game.type("ResourceRef"), boolean.class, int.class)
				.newInstance(ref, true, 2);
		Game.invoke(sprite, "advance");
		Game.invoke(sprite, "advance");
		assertTrue((Boolean) Game.field(sprite, "finished"));
		// forceFrame(0) restarts it, so a single advance no longer finishes it.
		Game.invoke(sprite, "forceFrame", 0);
		Game.invoke(sprite, "advance");
		assertFalse((Boolean) Game.field(sprite, "finished"));

		// a hero whose default equipment has an empty slot (-1)
		Object state = ((Object[]) game.get("GameState", "unitStates"))[0];
		int[] defaults = (int[]) Game.field(((Object[]) game.get("Assets", "characters"))[0], "equipDefaults");
		int kept = defaults[0];
		// The shared definition is changed in place; finally restores it and runs init again so
		// the hero's equipment is back to normal.
		defaults[0] = -1;
		try {
			Game.invoke(state, "init");
			assertEquals(-1, ((int[]) Game.field(state, "equipment"))[0]);
		} finally {
			defaults[0] = kept;
			Game.invoke(state, "init");
		}
	}
}
