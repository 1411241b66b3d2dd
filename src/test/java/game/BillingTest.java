/*
 * Checks the purchase paths at the immortal (cell 6,11) and the send prompt (cell 9,11).
 * Confirming or cancelling the unlock both end on the trial's closing page, leaving paid and flag
 * 26 false. Confirming the send prompt moves sendIndex to 1. After answerPaid(true), the same
 * unlock shows the thanks page, sets paid and flag 26, and leaves 1 in byte 1 of the settings
 * record.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J9: the unlock (op3) and the send prompt (op46) take their not-paid paths; a test-made "paid" takes the paid path. */
public class BillingTest {
	private static boolean panelOpen(Game game) throws Exception {
		return (Boolean) Game.field(game.get("cn.com.garrevel.GameMIDlet", "commonPay"), "active");
	}

	/**
	 * Fails after 10 seconds if the panel never opens.
	 */
	private static void waitPanel(Game game) throws Exception {
		Game.await("the billing panel", 10000, () -> panelOpen(game));
	}

	private static void talkToTheImmortal(Game game) throws Exception {
		EventsTest.stand(game, 6, 11, -2);
		game.press(-5);
		waitPanel(game);
	}

	@Test
	public void purchasesTakeTheirNotPaidPathsUnlessTheTestMakesTheStandInAnswerPaid() throws Exception {
		Game game = EventsTest.newGame();
		boolean[] flags = (boolean[]) game.get("GameState", "flags");

		talkToTheImmortal(game);
		game.press(-6);                                      // confirm: the SMS goes, the stand-in answers not paid
		EventsTest.untilText(game, "试玩就到这里。");
		EventsTest.closeDialog(game);
		assertFalse((Boolean) game.get("GameState", "paid"));
		assertFalse(flags[26]);

		talkToTheImmortal(game);
		game.press(-7);                                      // cancel
		EventsTest.untilText(game, "试玩就到这里。");
		EventsTest.closeDialog(game);

		EventsTest.stand(game, 9, 11, -2);                   // the send prompt
		game.press(-5);
		game.waitScreen("SendPrompt");
		game.press(-6);
		EventsTest.untilText(game, "下次再来吧。");
		assertEquals(1, game.get("GameState", "sendIndex"));
		EventsTest.closeDialog(game);

		// The not-paid steps have to run first, because after this call the unlock takes its paid
		// path.
		game.call("BwPayController", "answerPaid", true);
		talkToTheImmortal(game);
		game.press(-6);
		EventsTest.untilText(game, "感谢支持，前方的路已为你开启。");
		assertTrue((Boolean) game.get("GameState", "paid"));
		assertTrue(flags[26]);
		byte[] settings = (byte[]) game.call("MathUtil", "readOrWriteRecord", true, null, "settings");
		assertEquals(1, settings[1]);
	}
}
