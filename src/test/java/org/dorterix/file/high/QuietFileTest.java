/*
 * Gives each high-level test a fresh database file in a temporary folder, with standard output
 * sent to a discarding stream while the file is open and put back in the teardown after closing.
 * Subclasses call reopen to check that committed data persists and begin to get a READ_COMMITTED
 * transaction.
 */
package org.dorterix.file.high;

import java.io.OutputStream;
import java.io.PrintStream;

import org.dorterix.file.File;
import org.dorterix.file.Transaction;
import org.dorterix.file.low.TransactionMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * A database file for tests of many keys, whose trace the engine would print is left out.
 */
public abstract class QuietFileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	File f;

	/**
	 * Captured when the instance is built, before open swaps System.out, so close can restore it.
	 */
	PrintStream out = System.out;

	@Before
	public void open() throws Exception {
		System.setOut(new PrintStream(OutputStream.nullOutputStream()));
		f = File.open(folder.getRoot().getPath() + "/h.db", null);
	}

	@After
	public void close() throws Exception {
		f.close();
		System.setOut(out);
	}

	void reopen() throws Exception {
		f.close();
		f = File.open(folder.getRoot().getPath() + "/h.db", null);
	}

	Transaction begin() throws Exception {
		Transaction t = f.getTransaction(TransactionMode.READ_COMMITTED);
		t.begin();
		return t;
	}
}
