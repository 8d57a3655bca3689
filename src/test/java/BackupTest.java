/*
 * Exercises the Backup command-line tool and the restore path of the storage engine. fill builds a
 * database with two collections of three pages. backup runs the tool and captures what it prints.
 * read turns a backup set into page payloads keyed "collection.page". pages reads the same
 * payloads from a database's committed pages. The tests check full, differential and incremental
 * sets against the database, restore sets into a new file, and check the tool's option errors.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.dorterix.cache.BufferReaderWriter;
import org.dorterix.file.DatabaseException;
import org.dorterix.file.low.BackupSet;
import org.dorterix.file.low.BackupType;
import org.dorterix.file.low.DataChange;
import org.dorterix.file.low.File;
import org.dorterix.file.low.Page;
import org.dorterix.file.low.RestoreProcess;
import org.dorterix.file.low.TransactedOp;
import org.dorterix.file.low.TransactionMode;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BackupTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	String path(String name) {
		return folder.getRoot().getPath() + "/" + name;
	}

	/**
	 * Clears Backup's static option fields so each call starts with none set by an earlier call in
	 * the same test run.
	 */
	static String backup(String... args) {
		Backup.inFile = null;
		Backup.outFile = null;
		Backup.refFile = null;
		Backup.type = null;
		// Standard output is redirected to a buffer so tests can match the printed text. It is
		// restored in the finally block even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(printed, true));
			Backup.main(args);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	/** the records of a set, by collection and page id */
	static Map<String, byte[]> read(String set) throws Exception {
		Map<String, byte[]> result = new TreeMap<String, byte[]>();
		try (FileInputStream in = new FileInputStream(set)) {
			BackupSet s = BackupSet.createInputBackupSet(in);
			// Each record drops its first 22 bytes and keeps bytes up to 8192. These are the 8170
			// bytes that pages reads past the page header, so the two maps compare like for like.
			for (DataChange c = s.getNext(); c != null; c = s.getNext())
				result.put(c.getCollectionId() + "." + c.getPageId(), Arrays.copyOfRange(c.getBuffer(), 22, 8192));
		}
		return result;
	}

	/** the data of the committed pages, by collection and page id */
	Map<String, byte[]> pages(String db, short... collections) throws Exception {
		Map<String, byte[]> result = new TreeMap<String, byte[]>();
		// false here means the file is not created; fill and restore pass true.
		File f = File.openFile(path(db), false, null, null);
		TransactedOp t = f.getTransaction(TransactionMode.READ_COMMITTED);
		// READ_COMMITTED reads every page of each collection by following getFirstPage and
		// getNext, keyed the same way as read.
		for (short c : collections)
			for (Page p = t.getFirstPage(c, false); p != null; p = p.getNext())
				result.put(c + "." + p.getId(), p.getReaderWriter().readBytes(8170));
		f.close();
		return result;
	}

	/**
	 * Writes value as the first Int32 of one page in its own committed transaction, and closes the
	 * file so a later backup sees the change.
	 */
	void change(short c, long pageId, int value) throws Exception {
		File f = File.openFile(path("a.db"), false, null, null);
		TransactedOp t = f.getTransaction(TransactionMode.READ_COMMITTED);
		t.begin();
		t.getPage(c, false, pageId).startUpdate().getReaderWriter().writeInt32(value);
		t.commit();
		f.close();
	}

	/**
	 * Gives collection a pages holding 0, 1 and 2, and collection b pages holding 10, then a full
	 * 8170-byte random payload, then 12. The seed 1 makes the random payload the same on every
	 * run.
	 */
	short[] fill() throws Exception {
		File f = File.openFile(path("a.db"), true, null, null);
		TransactedOp t = f.getTransaction(TransactionMode.READ_COMMITTED);
		short a = t.createCollection(false);
		short b = t.createCollection(false);
		byte[] random = new byte[8170];
		new Random(1).nextBytes(random);
		for (int i = 0; i < 3; i++) {
			t.createPage(a, false, false).startUpdate().getReaderWriter().writeInt32(i);
			BufferReaderWriter wr = t.createPage(b, false, false).startUpdate().getReaderWriter();
			if (i == 1)
				wr.writeBytes(random, random.length);
			else
				wr.writeInt32(10 + i);
		}
		t.commit();
		f.close();
		return new short[] { a, b };
	}

	@Test
	public void fullDifferentialAndIncrementalSets() throws Exception {
		short[] ids = fill();
		short a = ids[0], b = ids[1];
		// With no -diff or -incr option the tool reports a full backup, and the set must match
		// every committed page byte for byte.
		assertTrue(backup("-in=" + path("a.db"), "-out=" + path("full.bak")).contains("backup type: FULL_BACKUP"));
		Map<String, byte[]> full = read(path("full.bak"));
		Map<String, byte[]> committed = pages("a.db", a, b);
		assertEquals(committed.keySet(), full.keySet());
		for (String page : committed.keySet())
			assertArrayEquals(committed.get(page), full.get(page));

		// Only page a.1 changes, so the differential set against full.bak holds that single page,
		// and its payload starts with 41.
		change(a, 1, 41);
		backup("-in=" + path("a.db"), "-out=" + path("diff.bak"), "-diff=" + path("full.bak"));
		Map<String, byte[]> diff = read(path("diff.bak"));
		assertEquals(Arrays.asList(a + ".1"), Arrays.asList(diff.keySet().toArray()));
		assertEquals(41, java.nio.ByteBuffer.wrap(diff.get(a + ".1")).getInt());

		// The incremental set is taken against diff.bak, so a.1, which is already there, is left
		// out and only b.2 appears.
		change(b, 2, 42);
		backup("-in=" + path("a.db"), "-out=" + path("incr.bak"), "-incr=" + path("diff.bak"));
		assertEquals(Arrays.asList(b + ".2"), Arrays.asList(read(path("incr.bak")).keySet().toArray()));
	}

	/**
	 * Starts a restore with the set's own type, writes every change record in order, and completes
	 * it.
	 */
	void restore(String set) throws Exception {
		File f = File.openFile(path("r.db"), true, null, null);
		try (FileInputStream in = new FileInputStream(set)) {
			BackupSet s = BackupSet.createInputBackupSet(in);
			RestoreProcess r = f.initRestore(s.getType(), s);
			r.start();
			for (DataChange c = s.getNext(); c != null; c = s.getNext())
				r.write(c);
			r.complete();
		}
		f.close();
	}

	@Test
	public void restoresFullThenDifferentialSet() throws Exception {
		short[] ids = fill();
		backup("-in=" + path("a.db"), "-out=" + path("full.bak"));
		change(ids[0], 1, 41);
		backup("-in=" + path("a.db"), "-out=" + path("diff.bak"), "-diff=" + path("full.bak"));
		// This change comes after the last backup, so the restored file keeps b.0 at 10. Setting
		// a.db's b.0 back to 10 at 1222 makes the two files comparable.
		change(ids[1], 0, 42);

		restore(path("full.bak"));
		restore(path("diff.bak"));
		Map<String, byte[]> restored = pages("r.db", ids);
		change(ids[1], 0, 10);
		Map<String, byte[]> source = pages("a.db", ids);
		assertEquals(source.keySet(), restored.keySet());
		for (String page : source.keySet())
			assertArrayEquals(source.get(page), restored.get(page));

		// a new collection of the restored file takes a new id
		File f = File.openFile(path("r.db"), false, null, null);
		TransactedOp t = f.getTransaction(TransactionMode.READ_COMMITTED);
		// The rollback leaves r.db without the extra collection.
		assertTrue(t.createCollection(false) > ids[1]);
		t.rollback();
		f.close();
	}

	@Test
	public void setOfAnotherTypeIsRefused() throws Exception {
		fill();
		backup("-in=" + path("a.db"), "-out=" + path("full.bak"));
		File f = File.openFile(path("r.db"), true, null, null);
		try (FileInputStream in = new FileInputStream(path("full.bak"))) {
			// A full set offered as differential must be refused with the code
			// incompatibleBackupType. fail() is reached only if no exception is thrown, and
			// finally closes the file either way.
			f.initRestore(BackupType.DIFFERENTIAL_BACKUP, BackupSet.createInputBackupSet(in));
			fail();
		} catch (DatabaseException e) {
			assertEquals("incompatibleBackupType", e.errorCode);
		} finally {
			f.close();
		}
	}

	@Test
	public void optionErrors() {
		// Covers no arguments, -full combined with -incr, -out without -in, and a database that
		// does not exist, which the tool must not create.
		assertTrue(backup().contains("usage: backup"));
		assertTrue(backup("-full", "-incr=x").contains("conflicting options"));
		assertTrue(backup("-out=x").contains("mandatory argument: -in=<database>"));
		assertTrue(backup("-in=" + path("missing.db"), "-out=" + path("x.bak")).contains("database not found"));
		assertTrue(!new java.io.File(path("missing.db")).exists());
	}
}
