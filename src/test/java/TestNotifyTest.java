/*
 * Feeds TestNotify keystrokes through a pipe that stands in for System.in and captures System.out.
 * It polls, up to 200 times at 20 ms intervals, until ten "subscribed" lines appear, then types
 * "ab". It polls again until ten lines end in 98, waits a little more, and counts what was
 * printed.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class TestNotifyTest {

	@Test
	public void eachConsumerPrintsEachTypedCharacterOnce() throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PipedOutputStream keyboard = new PipedOutputStream();
		try {
			System.setIn(new PipedInputStream(keyboard));
			System.setOut(new PrintStream(printed, true));
			TestNotify.main(new String[0]);
			// Typing before all ten consumers have subscribed would let some of them miss the
			// characters.
			for (int i = 0; i < 200 && count(printed.toString(), "subscribed") < 10; i++)
				Thread.sleep(20);
			keyboard.write("ab".getBytes());
			keyboard.flush();
			// The lookbehind (?<!\d) stops 98 from matching inside a longer number such as 198.
			for (int i = 0; i < 200 && count(printed.toString(), "(?<!\\d)98\n") < 10; i++)
				Thread.sleep(20);
			// The extra wait lets any late or repeated output arrive, so a count above 10 is
			// caught.
			Thread.sleep(100);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		String typed = printed.toString();
		keyboard.close();
		// each consumer prints its number, then the character's code
		for (int consumer = 0; consumer < 10; consumer++)
			assertEquals(2, count(typed, "(?<!\\d)" + consumer + ": "));
		// 97 and 98 are the codes of the typed 'a' and 'b'; ten consumers each print each one
		// once.
		assertEquals(10, count(typed, "(?<!\\d)97\n"));
		assertEquals(10, count(typed, "(?<!\\d)98\n"));
	}

	/**
	 * Counts the non-overlapping matches of pattern in printed.
	 */
	static int count(String printed, String pattern) {
		Matcher m = Pattern.compile(pattern).matcher(printed);
		int n = 0;
		while (m.find())
			n++;
		return n;
	}
}
