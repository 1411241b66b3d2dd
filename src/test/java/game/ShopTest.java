package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J7: the shop over the map's picture; buy and sell items with quantities; short of gold; the equipment shop. */
public class ShopTest {
	private static int gold(Game game) throws Exception {
		return (Integer) game.get("GameState", "gold");
	}

	private static void open(Game game, int col) throws Exception {
		EventsTest.stand(game, col, 13, -2);
		game.press(-5);
		game.waitScreen("ShopMenu");
		// The shop draws over a picture of the map taken as it opens.
		assertNotNull(game.get("ImageData", "screenshot"));
	}

	@Test
	public void buysAndSellsItemsAndEquipmentAndOffersGoldWhenShort() throws Exception {
		Game game = EventsTest.newGame();
		int[] counts = (int[]) game.get("GameState", "itemCounts");

		open(game, 4);                                       // the item shop
		game.press(-5);                                      // category 0
		game.press(-5);                                      // buy
		assertEquals(2, game.number("state"));
		game.press(-5);                                      // the first item (id 4, 20 gold)
		game.press(-4);
		game.press(-4);                                      // quantity 3
		game.press(-5);
		// 3 at 20 gold each is 60, so 500 becomes 440.
		assertEquals(500 - 60, gold(game));
		assertEquals(3, counts[4]);
		game.press(-5);                                      // the result, back to the grid
		game.press(-7);                                      // back to the categories
		game.press(-5);
		game.press(-2);                                      // sell
		game.press(-5);
		game.press(-5);
		game.press(-5);                                      // one, for half the price
		// Half of 20 is 10, so 440 becomes 450.
		assertEquals(440 + 10, gold(game));
		assertEquals(2, counts[4]);
		game.press(-5);
		game.press(-7);

		game.set("GameState", "gold", 0);                    // short of gold: the gold offer, not paid
		game.press(-5);
		// UP moves back from sell to buy.
		game.press(-1);                                      // buy
		game.press(-5);
		game.press(-5);
		game.press(-5);
		// State 5 is the gold offer that comes when a purchase costs more than the gold held.
		assertEquals(5, game.number("state"));
		assertTrue((Boolean) Game.field(game.get("cn.com.garrevel.GameMIDlet", "commonPay"), "active"));
		game.press(-6);                                      // the SMS goes, and the stand-in answers not paid
		// Not paid leads back to state 3, the confirm step.
		Game.await("the confirm step", 5000, () -> game.number("state") == 3);
		// An unpaid offer adds no gold.
		assertEquals(0, gold(game));
		game.press(-7);
		game.press(-7);
		game.press(-7);                                      // the shop closes
		game.waitScreen("SceneHost");

		game.set("GameState", "gold", 500);
		open(game, 6);                                       // flag 1: the equipment shop
		game.press(-5);
		game.press(-5);
		game.press(-5);                                      // 木剑, 100 gold
		game.press(-5);
		assertEquals(400, gold(game));
		// The bought 木剑 is equipment 0, in hero 0's first slot.
		assertEquals(0, ((int[][]) game.get("GameState", "playerEquipment"))[0][0]);
	}
}
