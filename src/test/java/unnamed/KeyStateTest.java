/*
 * Checks KeyState's table from device key codes to game bit masks and its two press queries. Each
 * test starts from reset(), so held and pressed bits never carry over between tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class KeyStateTest
{
	@Before
	public void clear()
	{
		KeyState.reset();
	}

	@Test
	public void keyCodesMapToTheGameMasks()
	{
		assertEquals(32768, KeyState.keyToMask(-6));
		assertEquals(65536, KeyState.keyToMask(-7));
		assertEquals(16384, KeyState.keyToMask(8));
		assertEquals(2, KeyState.keyToMask(114));
		assertEquals(512, KeyState.keyToMask(110));
		assertEquals(0, KeyState.keyToMask(49));
	}

	@Test
	public void consumeKeyFiresOncePerPressWhileWasKeyPressedRepeatsWhileHeld()
	{
		KeyState.heldKeys = KeyState.pressedKeys = 16384;
		// 49184 is 32768 + 16384 + 32, so it includes the pressed 16384 bit; the test expects the
		// press to count once only.
		assertTrue(KeyState.consumeKey(49184));
		assertFalse(KeyState.consumeKey(49184));

		KeyState.heldKeys = KeyState.pressedKeys = 1024;
		// 1028 includes the held 1024 bit; the test expects a true answer on every call until
		// reset clears the bits.
		assertTrue(KeyState.wasKeyPressed(1028));
		assertTrue(KeyState.wasKeyPressed(1028));
		KeyState.reset();
		assertFalse(KeyState.wasKeyPressed(1028));
	}
}
