/*
 * Checks how error codes become messages: parameters are filled into templates, a nested table is
 * looked up, an unknown code gets a fallback text, and a damaged free page table and a page lock
 * that times out each give their own text. Each exception is either built directly or provoked,
 * and only its getMessage text is compared.
 */
package org.dorterix.file.low;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;

import org.dorterix.LanguageNeutralException;
import org.dorterix.cache.BufferReaderWriter;
import org.dorterix.file.DatabaseException;
import org.dorterix.file.LockTimeoutException;
import org.dorterix.OptionList;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MessagesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void fillsParameters() {
		assertEquals("can not update page #7 because it is currently locked. Transaction canceled",
				new LockTimeoutException("startUpdate", new Object[] { Long.valueOf(7) }).getMessage());
	}

	@Test
	public void fillsParametersLookedUpInNestedTables() {
		// The initializer of the anonymous subclass sets errorTable, so containerSub is looked up
		// in the ParameterException table, and the VIEW and GLOBAL_TEMPORARY arguments show up
		// translated in the message.
		LanguageNeutralException e = new LanguageNeutralException("containerSub", new Object[] { "x", "VIEW", "GLOBAL_TEMPORARY" }) {
			private static final long serialVersionUID = 1L;
			{
				errorTable = "ParameterException";
			}
		};
		assertEquals("can not create item: x can't contains view of type temporary", e.getMessage());
	}

	@Test
	public void fallsBackForCodeWithoutText() {
		assertEquals("error type DatabaseException.none occurred. no message available for this error",
				new DatabaseException("none").getMessage());
	}

	@Test
	public void damagedFreePageTableGivesItsText() throws Exception {
		try {
			// A freshly allocated buffer holds no table, so load throws DatabaseFormatException.
			FreePageTable.load(new File(), new BufferReaderWriter(ByteBuffer.allocate(8192)));
			fail();
		} catch (DatabaseFormatException e) {
			assertEquals("invalid free space recording page. file may be corrupt, consider using Recover tool", e.getMessage());
		}
	}

	@Test
	public void lockTimeoutOfStartUpdateNamesThePage() throws Exception {
		OptionList options = new OptionList();
		// Lowers pageLockTimeout so that the expected timeout comes quickly.
		options.set("pageLockTimeout", "200");
		final File f = File.openFile(folder.getRoot().getPath() + "/l.db", true, null, options);
		TransactedOp t = f.getTransaction(TransactionMode.READ_COMMITTED);
		final short c = t.createCollection(false);
		for (int i = 0; i < 3; i++)
			CollectionsTest.write(t, c, i);
		t.commit();
		// The reader reads page 2 in its own thread and never ends its transaction, and the
		// SERIALIZABLE writer later expects a lock timeout on that page even after the thread has
		// finished.
		Thread reader = new Thread() {
			public void run() {
				try {
					TransactedOp r = f.getTransaction(TransactionMode.READ_COMMITTED);
					r.begin();
					r.getPage(c, false, 2);
				} catch (Exception e) {
				}
			}
		};
		reader.start();
		reader.join();
		TransactedOp writer = f.getTransaction(TransactionMode.SERIALIZABLE);
		writer.begin();
		try {
			writer.getPage(c, false, 2).startUpdate();
			fail();
		} catch (LockTimeoutException e) {
			assertEquals("can not update page #2 because it is currently locked. Transaction canceled", e.getMessage());
		}
		f.close();
	}
}
