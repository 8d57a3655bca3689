/*
 * Tests page collections at the low level: pages written through transactions are read back after
 * reopening in both directions, two updates of one page conflict, a missing file stays missing,
 * and the allocation table maps ids to values. The shared helpers write and read, which other
 * tests also use, store one int at the start of a new page, so the order of a collection's pages
 * can be checked by the values they hold.
 */
package org.dorterix.file.low;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.dorterix.file.ValidationFailureException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CollectionsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	String path() {
		return folder.getRoot().getPath() + "/c.db";
	}

	static Page write(TransactedOp t, short coll, int value) throws Exception {
		// startUpdate and endUpdate each return a page, and write returns the one from endUpdate,
		// which TransactionsTest casts to reach its source.
		Page p = t.createPage(coll, false, false).startUpdate();
		p.getReaderWriter().writeInt32(value);
		return p.endUpdate();
	}

	static int read(Page p) {
		return p.getReaderWriter().readInt32();
	}

	/** TestBigFile: two transactions fill two new collections, read back after reopening */
	@Test
	public void twoTransactionsFillTwoCollections() throws Exception {
		File f = File.openFile(path(), true, null, null);
		TransactedOp t1 = f.getTransaction(TransactionMode.READ_COMMITTED);
		TransactedOp t2 = f.getTransaction(TransactionMode.READ_COMMITTED);
		// No collection exists yet, so page 0 of collection 1 is absent.
		assertNull(t1.getPage((short) 1, false, 0));
		short c1 = t1.createCollection(false);
		// Two open transactions get different collection ids before either one commits.
		short c2 = t2.createCollection(false);
		assertNotEquals(c1, c2);
		// The writes of the two transactions interleave, yet each collection reads back in its own
		// order.
		for (int i = 0; i < 300; i++) {
			write(t1, c1, i);
			write(t2, c2, 1000 + i);
		}
		t1.commit();
		t2.commit();
		f.close();

		f = File.openFile(path(), false, null, null);
		TransactedOp t = f.getTransaction(TransactionMode.READ_COMMITTED);
		t.begin();
		short[] colls = { c1, c2 };
		for (int c = 0; c < 2; c++) {
			int i = 0;
			// Values were c * 1000 + i, so collection 0 reads 0 to 299 and collection 1 reads 1000
			// to 1299.
			for (Page p = t.getFirstPage(colls[c], false); p != null; p = p.getNext())
				assertEquals(c * 1000 + i++, read(p));
			assertEquals(300, i);
		}
		t.rollback();
		f.close();
	}

	@Test
	public void bigCollectionIsWalkedBothWaysInABigFile() throws Exception {
		File f = File.openFile(path(), true, null, null);
		TransactedOp t = f.getTransaction(TransactionMode.READ_COMMITTED);
		short c = t.createCollection(false);
		final int count = 3000;
		for (int i = 0; i < count; i++)
			write(t, c, i);
		t.commit();
		f.close();
		// 3000 pages push the file past 16 MiB, so the walks below reach pages beyond that size.
		assertTrue(new java.io.File(path()).length() > 16 * 1024 * 1024);

		f = File.openFile(path(), false, null, null);
		t = f.getTransaction(TransactionMode.READ_COMMITTED);
		t.begin();
		int i = 0;
		for (Page p = t.getFirstPage(c, false); p != null; p = p.getNext())
			assertEquals(i++, read(p));
		assertEquals(count, i);
		// Going back from the last page, i counts down from 3000, so each page must hold the
		// decremented count and the walk ends at 0.
		for (Page p = t.getLastPage(c, false); p != null; p = p.getPrevious())
			assertEquals(--i, read(p));
		assertEquals(0, i);
		t.rollback();
		f.close();
	}

	@Test
	public void secondOfTwoChangesOfAPageIsAConflict() throws Exception {
		File f = File.openFile(path(), true, null, null);
		TransactedOp t = f.getTransaction(TransactionMode.READ_COMMITTED);
		short c = t.createCollection(false);
		write(t, c, 1);
		t.commit();

		TransactedOp a = f.getTransaction(TransactionMode.READ_COMMITTED);
		TransactedOp b = f.getTransaction(TransactionMode.READ_COMMITTED);
		a.begin();
		b.begin();
		// Both transactions change page 0 after they begin; the first to commit wins and the
		// second fails with version_conflict.
		a.getPage(c, false, 0).startUpdate().getReaderWriter().writeInt32(2);
		b.getPage(c, false, 0).startUpdate().getReaderWriter().writeInt32(3);
		a.commit();
		try {
			b.commit();
			fail();
		} catch (ValidationFailureException e) {
			assertEquals("version_conflict", e.errorCode);
		}
		f.close();
	}

	@Test
	public void missingFileIsNotCreatedWhenNotAsked() throws Exception {
		try {
			File.openFile(path(), false, null, null);
			fail();
		} catch (org.dorterix.file.FileAccessException e) {
			assertTrue(e.getCause() instanceof java.io.FileNotFoundException);
		}
		// The failed open leaves no file behind.
		assertTrue(!new java.io.File(path()).exists());
	}

	@Test
	public void allocationTableKeepsEachIdInItsOwnSlot() throws Exception {
		File f = File.openFile(path(), true, null, null);
		org.dorterix.cache.WriteList wr = f.cache.getWriteList();
		GenericPageProvider provider = new GenericPageProvider(f, wr);
		org.dorterix.cache.Page rootPage = provider.newPage();
		// An empty table stored in a fresh page serves as the root, and addEntry returns the root
		// to use from then on.
		new AllocationTable(AllocationPageKind.PAGE_RELATED).store(f, rootPage.getReaderWriter());
		rootPage.update(wr);
		long root = rootPage.getID();
		for (long id : new long[] { -5, 0, 44, 123 })
			root = AllocationTable.addEntry(f, wr, provider, root, id, 1000 + id, AllocationPageKind.PAGE_RELATED);
		// an absent id beyond the root's level leaves the entry of its lowest digit
		AllocationTable.removeEntry(f, wr, provider, root, 300);
		for (long id : new long[] { -5, 0, 44, 123 })
			assertEquals(1000 + id, AllocationTable.getEntry(f, root, id));

		// a child table emptied and freed is made anew for the next id of its slot
		root = AllocationTable.addEntry(f, wr, provider, root, 200, 1200, AllocationPageKind.PAGE_RELATED);
		AllocationTable.removeEntry(f, wr, provider, root, 200);
		// Taking the freed page here forces the child table for 201 onto another page, and reading
		// 0 from this page shows that addEntry wrote nothing into it.
		org.dorterix.cache.Page reused = provider.newPage();
		root = AllocationTable.addEntry(f, wr, provider, root, 201, 1201, AllocationPageKind.PAGE_RELATED);
		assertEquals(1201, AllocationTable.getEntry(f, root, 201));
		org.dorterix.cache.BufferReaderWriter data = reused.getReaderWriter();
		data.setPosition(0);
		assertEquals(0, data.readInt32());

		// the next free id follows 0, before the used ids of the next child table
		for (long id = 2; id < 400; id++)
			root = AllocationTable.addEntry(f, wr, provider, root, id, 1000 + id, AllocationPageKind.PAGE_RELATED);
		// Ids 0 and 2 to 399 are in use and 1 was never added, so the first free id after 0 is 1.
		assertEquals(1, AllocationTable.getIdAfter(f, root, 0, true));
		long free = AllocationTable.getIdAfter(f, root, 5, true);
		assertTrue(free > 5 && AllocationTable.getEntry(f, root, free) == 0);
		wr.sync();
		f.close();
	}
}
