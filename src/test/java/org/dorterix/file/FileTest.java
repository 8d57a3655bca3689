/*
 * Creates a database through the high-level File.open, begins and commits a transaction, then
 * reopens the file. It checks that a begun transaction has a non-zero id, that the id reads 0
 * after commit, and that the reopened file can begin and roll back a transaction.
 */
package org.dorterix.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.dorterix.file.low.TransactionMode;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void createsCommitsAndReopensNewDatabase() throws Exception {
		String path = folder.getRoot().getPath() + "/new.db";
		File f = File.open(path, null);
		Transaction t = f.getTransaction(TransactionMode.READ_COMMITTED);
		t.begin();
		assertNotEquals(0, t.getTransactionId());
		t.commit();
		assertEquals(0, t.getTransactionId());
		f.close();

		f = File.open(path, null);
		t = f.getTransaction(TransactionMode.READ_COMMITTED);
		t.begin();
		t.rollback();
		f.close();
	}
}
