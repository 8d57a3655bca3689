/*
 * Runs TestFile on a new database with output captured. It keeps the text after "found result " on
 * each matching line and expects exactly 0 through 9, each once and in that order.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestFileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void findsEachKeysOwnAddressOnce() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(printed, true));
			TestFile.main(new String[] { folder.getRoot().getPath() + "/t.db" });
		} finally {
			System.setOut(out);
		}
		List<String> found = new ArrayList<String>();
		for (String line : printed.toString().split("\n"))
			if (line.startsWith("found result "))
				found.add(line.substring("found result ".length()));
		// Comparing whole lists makes a missing, repeated or reordered result fail.
		assertEquals(List.of("0", "1", "2", "3", "4", "5", "6", "7", "8", "9"), found);
	}
}
