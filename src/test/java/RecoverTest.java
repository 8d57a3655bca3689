/*
 * Checks that the Recover command-line tool finds and repairs database files that were damaged on
 * purpose. Each test builds a file through the low-level File and TransactedOp calls, closes it,
 * and zeroes one 8192-byte block on disk. Recover then runs with its printed report captured: the
 * first run must report a rebuild and the second must report a sane structure. Several tests then
 * reopen the file and read the data back to show it survived. All helpers share the single
 * temporary path returned by db().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dorterix.file.low.File;
import org.dorterix.file.low.Page;
import org.dorterix.file.low.TransactedOp;
import org.dorterix.file.low.TransactionMode;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecoverTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	String db() {
		return folder.getRoot().getPath() + "/r.db";
	}

	/**
	 * Creates one collection of 20 pages, where page i holds the int i, then commits and closes so
	 * the data is on disk before Recover runs. Returns the collection id for readBack.
	 */
	short fill() throws Exception {
		File f = File.openFile(db(), true, null, null);
		TransactedOp t = f.getTransaction(TransactionMode.READ_COMMITTED);
		short c = t.createCollection(false);
		for (int i = 0; i < 20; i++) {
			Page p = t.createPage(c, false, false).startUpdate();
			p.getReaderWriter().writeInt32(i);
			p.endUpdate();
		}
		t.commit();
		f.close();
		return c;
	}

	/** reads back the pages that fill() wrote, in a transaction left open */
	static TransactedOp readBack(File f, short c) throws Exception {
		TransactedOp t = f.getTransaction(TransactionMode.READ_COMMITTED);
		t.begin();
		int i = 0;
		// Follows the page chain from the first page through getNext, expecting the values in the
		// order fill wrote them; i counts the pages visited.
		for (Page p = t.getFirstPage(c, false); p != null; p = p.getNext())
			assertEquals(i++, p.getReaderWriter().readInt32());
		// Shows that no page was lost from the chain, not merely that the pages found were in
		// order.
		assertEquals(20, i);
		return t;
	}

	/**
	 * Sends System.out to a buffer so the text Recover.main prints can be searched. The finally
	 * block restores the real stream even when main throws.
	 */
	String recover(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(printed, true));
			Recover.main(args);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	/**
	 * Writes 8192 zero bytes starting at position, blanking one page-sized block of the database
	 * file.
	 */
	void overwrite(long position) throws Exception {
		try (RandomAccessFile raf = new RandomAccessFile(db(), "rw")) {
			raf.seek(position);
			raf.write(new byte[8192]);
		}
	}

	@Test
	public void rebuildsDamagedAllocationTable() throws Exception {
		short c = fill();
		String dumpPath = folder.getRoot().getPath() + "/dump.xml";
		// When a second argument is given, Recover also writes an XML dump. The regex takes from
		// it the hex location of the level-0 PAGE_RELATED tree, which is the block this test
		// zeroes.
		assertTrue(recover(db(), dumpPath).contains("file structure is sane"));
		Matcher m = Pattern.compile("<tree type=\"PAGE_RELATED\" level=\"0\" location=\"([0-9a-f]+)\"")
				.matcher(new String(Files.readAllBytes(Paths.get(dumpPath))));
		assertTrue(m.find());
		// The location is hexadecimal, so "4000", for example, gives byte offset 16384.
		overwrite(Long.parseLong(m.group(1), 16));

		assertTrue(recover(db()).contains("file need to be rebuilt"));
		// A second run on the rebuilt file must find nothing left to repair.
		assertTrue(recover(db()).contains("file structure is sane"));

		File f = File.openFile(db(), false, null, null);
		// readBack leaves its transaction open, so it is rolled back here before the file is
		// closed.
		readBack(f, c).rollback();
		f.close();
	}

	@Test
	public void damagedHeaderIsReported() throws Exception {
		fill();
		// Zeroes the first block, where the file signature is checked on open.
		overwrite(0);
		assertTrue(recover(db()).contains("invalid file signature"));
		// the failed open stopped the cache's thread, which would keep the program running
		for (Thread t : Thread.getAllStackTraces().keySet())
			assertTrue(!t.isAlive() || !t.getClass().getName().equals("org.dorterix.cache.GarbageCollect"));
	}

	@Test
	public void fileOfManyCollectionsIsSaneAndRebuiltOnce() throws Exception {
		File f = File.openFile(db(), true, null, null);
		TransactedOp t = f.getTransaction(TransactionMode.READ_COMMITTED);
		// Creates 140 collections, each holding one page whose int is its loop index.
		for (int i = 0; i < 140; i++) {
			Page p = t.createPage(t.createCollection(false), false, false).startUpdate();
			p.getReaderWriter().writeInt32(i);
			p.endUpdate();
		}
		t.commit();
		f.close();
		assertTrue(recover(db()).contains("file structure is sane"));
		// 0x2000 is 8192, the second page-sized block of the file.
		overwrite(0x2000);
		assertTrue(recover(db()).contains("file need to be rebuilt"));
		assertTrue(recover(db()).contains("file structure is sane"));

		f = File.openFile(db(), false, null, null);
		t = f.getTransaction(TransactionMode.READ_COMMITTED);
		t.begin();
		// Collection ids run from 1 to 140 in creation order, so collection c must hold c - 1.
		for (short c = 1; c <= 140; c++)
			assertEquals(c - 1, t.getFirstPage(c, false).getReaderWriter().readInt32());
		t.rollback();
		f.close();
	}

	/** the position of the header page of the signature, transaction and collection */
	long header(int signature, int transaction, int c) throws Exception {
		// Checks every 8192-byte block after the first, reading a 4-byte signature, then a 2-byte
		// transaction id, then a 2-byte collection id. It returns the first block that matches all
		// three. Because && stops at the first mismatch, the later fields are read only when the
		// earlier ones match; the seek at each step resets the position.
		try (RandomAccessFile raf = new RandomAccessFile(db(), "r")) {
			for (long position = 8192; position < raf.length(); position += 8192) {
				raf.seek(position);
				if (raf.readInt() == signature && raf.readShort() == transaction && raf.readShort() == c)
					return position;
			}
		}
		// Reached only when no block carries the requested header.
		throw new AssertionError("no header");
	}

	@Test
	public void lostCollectionHeaderIsRebuiltFromItsPages() throws Exception {
		short c = fill();
		// Blanks the header block of collection c written under transaction 0, leaving its 20
		// pages in place.
		overwrite(header(0x44484F43, 0, c));
		assertTrue(recover(db()).contains("file need to be rebuilt"));
		assertTrue(recover(db()).contains("file structure is sane"));

		File f = File.openFile(db(), false, null, null);
		TransactedOp t = readBack(f, c);
		// The 20 existing pages take ids 0 to 19, so a new page gets id 20 only if the rebuilt
		// header kept the page count.
		assertEquals(20, t.createPage(c, false, false).getId());
		t.rollback();
		f.close();
	}

	/**
	 * The test fails if it runs longer than 30 seconds, so a hang during recovery cannot stall the
	 * suite.
	 */
	@Test(timeout = 30000)
	public void lostHeaderOfAnOpenTransactionIsRebuilt() throws Exception {
		File f = File.openFile(db(), true, null, null);
		TransactedOp t = f.getTransaction(TransactionMode.READ_COMMITTED);
		// The transaction is begun and never committed, so close leaves the file holding the
		// header of an uncommitted transaction.
		t.begin();
		Page p = t.createPage(t.createCollection(false), false, false).startUpdate();
		p.getReaderWriter().writeInt32(1);
		p.endUpdate();
		f.close();
		// Locates that transaction's header by its id under collection 0, then blanks it.
		overwrite(header(0x44485354, t.getTransactionId(), 0));
		assertTrue(recover(db()).contains("file need to be rebuilt"));
		// the rebuilt header carries its transaction's id, so the open walks past it
		assertTrue(recover(db()).contains("file structure is sane"));
	}
}
