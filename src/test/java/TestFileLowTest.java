/*
 * Runs TestFileLow three times on the same file with output captured, then runs Recover with an
 * XML dump. It checks that the runs created collections 1, 2 and 3, that the file is sane, and
 * that the dump lists each collection with status 0. It also checks that no single run took 5000
 * ms or more.
 */
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestFileLowTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void eachRunAddsOnePermanentCollection() throws Exception {
		String db = folder.getRoot().getPath() + "/x.db";
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Holds the wall-clock time of the slowest run, in milliseconds.
		long longest = 0;
		try {
			System.setOut(new PrintStream(printed, true));
			for (int run = 0; run < 3; run++) {
				long start = System.currentTimeMillis();
				TestFileLow.main(new String[] { db });
				longest = Math.max(longest, System.currentTimeMillis() - start);
			}
			// Recover runs inside the same try block, so its report lands in the same buffer as
			// the three runs.
			Recover.main(new String[] { db, folder.getRoot().getPath() + "/dump.xml" });
		} finally {
			System.setOut(out);
		}
		String s = printed.toString();
		assertTrue(s.contains("created new collection 1\n"));
		assertTrue(s.contains("created new collection 2\n"));
		assertTrue(s.contains("created new collection 3\n"));
		assertTrue(s.contains("file structure is sane"));
		String dump = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(folder.getRoot().getPath(), "dump.xml")));
		for (int id = 1; id <= 3; id++)
			assertTrue(dump.contains("<collection id=\"" + id + "\" status=\"0\">"));
		assertTrue(longest < 5000);
	}
}
