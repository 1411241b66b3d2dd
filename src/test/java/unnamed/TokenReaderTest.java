/*
 * Checks how TokenReader splits UTF-8 text into tokens and that a read past the last token throws
 * EOFException. The constructor that takes an InputStream is not public, so reader() reaches it
 * through reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.lang.reflect.Constructor;

import org.junit.Test;

public class TokenReaderTest
{
	private static TokenReader reader(String text) throws Exception
	{
		Constructor<TokenReader> c = TokenReader.class.getDeclaredConstructor(InputStream.class);
		c.setAccessible(true);
		return c.newInstance(new ByteArrayInputStream(text.getBytes("UTF-8")));
	}

	@Test
	public void tokensEndAtSpaceTabAndCarriageReturnButKeepLineFeeds() throws Exception
	{
		// The leading byte order mark and the space are skipped, and "\r\n" separates tokens. A
		// bare "\n" stays inside a token, so "two\nlines" comes back as one token.
		TokenReader r = reader("\uFEFF 3\r\none\ttwo\nlines three");
		assertEquals("3", r.nextToken());
		assertEquals("one", r.nextToken());
		assertEquals("two\nlines", r.nextToken());
		assertEquals("three", r.nextToken());
		assertEnd(r);

		// A trailing "\r\n" after the last token must not produce an extra token.
		r = reader("one two\r\n");                       // a line break after the last token
		assertEquals("one", r.nextToken());
		assertEquals("two", r.nextToken());
		assertEnd(r);
	}

	private static void assertEnd(TokenReader r)
	{
		try
		{
			r.nextToken();
			fail("a read past the last token throws");
		}
		catch (Exception e)
		{
			// The exact class is compared, so a subclass of EOFException would fail this check.
			assertEquals(EOFException.class, e.getClass());
		}
	}
}
