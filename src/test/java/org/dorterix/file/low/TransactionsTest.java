/*
 * Tests transactions at the page level on a file made fresh for each test: updates that persist,
 * page ids, deletions, temporary collections, isolation between READ_COMMITTED and SNAPSHOT
 * readers, locking, and a commit pass that fails on a page. committed builds a collection of the
 * given number of pages in a transaction of its own, and walk lists a collection as id=value pairs
 * in page order so that a whole collection can be compared as one string. sign and freeForOthers
 * work on the cache beneath the transactions, to spoil a page or to probe its lock from another
 * thread.
 */
package org.dorterix.file.low;

import static org.dorterix.file.low.CollectionsTest.read;
import static org.dorterix.file.low.CollectionsTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.dorterix.cache.BufferReaderWriter;
import org.dorterix.cache.LockType;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransactionsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	File f;

	@Before
	public void open() throws Exception {
		f = File.openFile(folder.getRoot().getPath() + "/t.db", true, null, null);
	}

	@After
	public void close() throws Exception {
		f.close();
	}

	void reopen() throws Exception {
		f.close();
		open();
	}

	TransactedOp begin() throws Exception {
		TransactedOp t = f.getTransaction(TransactionMode.READ_COMMITTED);
		t.begin();
		return t;
	}

	/**
	 * Page i holds value i, so ids and values match until a test changes them.
	 */
	short committed(int pages) throws Exception {
		TransactedOp t = begin();
		short c = t.createCollection(false);
		for (int i = 0; i < pages; i++)
			write(t, c, i);
		t.commit();
		return c;
	}

	static String walk(TransactedOp t, short c) throws Exception {
		StringBuilder s = new StringBuilder();
		for (Page p = t.getFirstPage(c, false); p != null; p = p.getNext())
			s.append(p.getId()).append('=').append(read(p)).append(' ');
		return s.toString().trim();
	}

	@Test
	public void updatedCommittedPageKeepsItsOtherBytes() throws Exception {
		TransactedOp t = begin();
		short c = t.createCollection(false);
		Page p = t.createPage(c, false, false).startUpdate();
		p.getReaderWriter().writeInt32(101);
		BufferReaderWriter wr = p.getReaderWriter();
		wr.setPosition(26);
		wr.writeInt32(202);
		p.endUpdate();
		t.commit();

		t = begin();
		// Only the value at position 26 is rewritten now; the first int, 101, must survive both
		// the update and the reopen.
		p = t.getPage(c, false, 0).startUpdate();
		assertEquals(101, read(p));
		wr = p.getReaderWriter();
		wr.setPosition(26);
		wr.writeInt32(303);
		p.endUpdate();
		t.commit();
		reopen();

		t = begin();
		wr = t.getPage(c, false, 0).getReaderWriter();
		assertEquals(101, wr.readInt32());
		assertEquals(303, wr.readInt32());
		t.rollback();
	}

	@Test
	public void newPagesOfCommittedCollectionTakeNewIds() throws Exception {
		short c = committed(5);
		TransactedOp t = begin();
		// Updating page 0 of a committed collection does not change where the five new pages go:
		// they take ids 5 to 9 after the existing pages.
		t.getPage(c, false, 0).startUpdate().getReaderWriter().writeInt32(100);
		for (int i = 5; i < 10; i++)
			write(t, c, i);
		t.commit();
		reopen();
		t = begin();
		assertEquals("0=100 1=1 2=2 3=3 4=4 5=5 6=6 7=7 8=8 9=9", walk(t, c));
		t.rollback();
	}

	@Test
	public void deletionsAreGoneAfterCommit() throws Exception {
		short a = committed(3);
		short b = committed(2);
		TransactedOp t = begin();
		short created = t.createCollection(false);
		write(t, created, 1);
		t.deleteCollection(created, false);
		// Page 1 of a is deleted, b is deleted whole, and a collection made and deleted in the
		// same transaction leaves nothing; the transaction sees its deletions before commit.
		t.getPage(a, false, 1).startUpdate().delete();
		t.deleteCollection(b, false);
		assertNull(t.getPage(a, false, 1));
		assertNull(t.getFirstPage(b, false));
		t.commit();
		reopen();

		t = begin();
		assertEquals("0=0 2=2", walk(t, a));
		assertNull(t.getPage(a, false, 1));
		assertNull(t.getFirstPage(b, false));
		assertNull(t.getPage(created, false, 0));
		t.rollback();
	}

	@Test
	public void reusedPagesAreHandedOutEmpty() throws Exception {
		GenericPageProvider provider = new GenericPageProvider(f, f.cache.getWriteList());
		org.dorterix.cache.Page p = provider.newPage();
		BufferReaderWriter wr = p.getReaderWriter();
		wr.setPosition(100);
		wr.writeInt32(77);
		provider.deletePage(p);
		org.dorterix.cache.Page again = provider.newPage();
		// The id of the deleted page is handed out again, and the bytes written before the
		// deletion read back as zero.
		assertEquals(p.getID(), again.getID());
		wr = again.getReaderWriter();
		wr.setPosition(100);
		assertEquals(0, wr.readInt32());
	}

	@Test(expected = java.nio.BufferOverflowException.class)
	public void freePageTableThatCannotBeWrittenIsNotTakenAsStored() throws Exception {
		// A 100-byte buffer is too small for the table, and store lets the overflow escape.
		new FreePageTable().store(f, new BufferReaderWriter(java.nio.ByteBuffer.allocate(100)));
	}

	@Test
	public void temporaryPagesLiveInTheirTransaction() throws Exception {
		TransactedOp t = f.getTransaction(TransactionMode.READ_COMMITTED);
		// Temporary collections and pages are used without begin, and the page is gone after
		// reopen.
		short c = t.createCollection(true);
		Page p = t.createPage(c, true, false).startUpdate();
		p.getReaderWriter().writeInt32(42);
		p.endUpdate();
		assertEquals(42, read(t.getPage(c, true, 0)));
		reopen();
		assertNull(f.getTransaction(TransactionMode.READ_COMMITTED).getPage(c, true, 0));
	}

	@Test
	public void temporaryCollectionIsGoneWhenDeleted() throws Exception {
		TransactedOp t = f.getTransaction(TransactionMode.READ_COMMITTED);
		short c = t.createCollection(true);
		t.createPage(c, true, false).startUpdate().endUpdate();
		assertNotNull(t.getPage(c, true, 0));
		t.deleteCollection(c, true);
		assertNull(t.getPage(c, true, 0));
	}

	@Test
	public void lastPageIsTheHighest() throws Exception {
		TransactedOp t = begin();
		short empty = t.createCollection(false);
		assertNull(t.getLastPage(empty, false));
		t.commit();
		short c = committed(5);
		t = begin();
		for (int i = 1; i <= 3; i++)
			t.getPage(c, false, i).startUpdate().getReaderWriter().writeInt32(10 + i);
		assertEquals(4, t.getLastPage(c, false).getId());
		assertEquals(3, t.getLastPage(c, false).getPrevious().getId());
		t.rollback();
	}

	@Test
	public void readCommittedSeesCommitsAtEachInstruction() throws Exception {
		TransactedOp reader = begin();
		TransactedOp writer = begin();
		short c = writer.createCollection(false);
		write(writer, c, 9);
		writer.commit();
		// The reader began before the commit and has not started a new instruction, so the new
		// collection is invisible until startInstruction.
		assertNull(reader.getPage(c, false, 0));
		reader.startInstruction();
		assertEquals(9, read(reader.getPage(c, false, 0)));
		reader.rollback();

		// a transaction begun again sees its own last commit
		writer.begin();
		assertNotNull(writer.getPage(c, false, 0));
		writer.rollback();
	}

	@Test
	public void rollbackOfOlderTransactionLetsLaterCommitReachPermanentData() throws Exception {
		TransactedOp older = begin();
		short c = committed(1);
		TransactedOp t = begin();
		// While an older transaction stays open, the commit made after it has not reached
		// permanent data; once that transaction rolls back, the data arrives later, so the loop
		// polls up to 100 times, 50 ms apart.
		assertNull(t.getPage(c, false, 0, PageScope.PERMANENT_DATA));
		older.rollback();
		Page p = null;
		for (int i = 0; i < 100 && p == null; i++) {
			Thread.sleep(50);
			p = t.getPage(c, false, 0, PageScope.PERMANENT_DATA);
		}
		assertTrue(p != null);
		assertEquals(0, read(p));
		t.rollback();
	}

	@Test
	public void readCommittedSeesDeletionsOfALaterCommit() throws Exception {
		short c = committed(3);
		short d = committed(2);
		TransactedOp reader = begin();
		TransactedOp snapshot = f.getTransaction(TransactionMode.SNAPSHOT);
		snapshot.begin();
		TransactedOp t = begin();
		t.getPage(c, false, 1).startUpdate().getReaderWriter().writeInt32(22);
		t.getPage(c, false, 2).startUpdate().delete();
		write(t, c, 14);
		t.deleteCollection(d, false);
		t.commit();
		// The reader sees the update of page 1, the deletion of page 2, the new page 3 and the
		// deletion of d, while the snapshot begun before the commit still sees both collections as
		// they were.
		reader.startInstruction();
		assertEquals("0=0 1=22 3=14", walk(reader, c));
		assertNull(reader.getFirstPage(d, false));
		assertEquals("0=0 1=1 2=2", walk(snapshot, c));
		assertEquals("0=0 1=1", walk(snapshot, d));
		reader.rollback();
		snapshot.rollback();
	}

	@Test
	public void pageFoundByTwoTransactionsIsUpdatedForEach() throws Exception {
		short c = committed(1);
		TransactedOp first = begin();
		TransactedOp second = begin();
		// Both transactions find the page, but only first updates it, and it commits after second
		// rolls back; the value must survive the reopen.
		Page p = first.getPage(c, false, 0);
		second.getPage(c, false, 0);
		p = p.startUpdate();
		p.getReaderWriter().writeInt32(5);
		p.endUpdate();
		second.rollback();
		first.commit();
		reopen();
		TransactedOp t = begin();
		assertEquals(5, read(t.getPage(c, false, 0)));
		t.rollback();
	}

	/** writes the signature of the page at the address, and returns the one it had */
	int sign(long address, int signature) throws Exception {
		// Works on the cached page at the file address, below any transaction, under the lock of
		// its reader-writer, and queues it on the cache's write list.
		org.dorterix.cache.Page p = f.cache.getPages().get(address, false);
		BufferReaderWriter wr = p.getReaderWriter();
		synchronized (wr) {
			wr.setPosition(0);
			int old = wr.readSignature();
			wr.setPosition(0);
			wr.writeSignature(signature);
			p.setUserInfo(null);
			p.update(f.cache.getWriteList());
			return old;
		}
	}

	@Test
	public void commitPassThatFailedOnAPageIsDoneAgainWithoutUndoingItsWork() throws Exception {
		TransactedOp t = begin();
		short a = t.createCollection(false);
		write(t, a, 11);
		write(t, a, 12);
		t.commit();
		t = begin();
		Page updated = t.getPage(a, false, 1).startUpdate();
		updated.getReaderWriter().writeInt32(13);
		updated.endUpdate();
		short b = t.createCollection(false);
		// the page of the second collection cannot be read until the first pass has failed on it
		final long address = ((PageImpl) write(t, b, 22)).source.getID();
		final int signature = sign(address, 0);
		// the recycler would read it too
		f.recycle.stopRecycler();
		f.recycle.join();
		// Each line the commit thread logs restores the signature, so the first pass fails on b's
		// page and the next pass reads it; the walks after reopen show that a's update and b's
		// page each landed once.
		f.doCommit.log = new java.io.PrintStream(System.out) {
			public void println(String line) {
				super.println(line);
				try {
					sign(address, signature);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		};
		t.commit();
		reopen();
		t = begin();
		assertEquals("0=11 1=13", walk(t, a));
		assertEquals("0=22", walk(t, b));
		t.rollback();
	}

	/** tells whether another thread gets the page exclusively */
	static boolean freeForOthers(final org.dorterix.cache.Page p) throws Exception {
		final boolean[] granted = new boolean[1];
		Thread other = new Thread() {
			public void run() {
				// tryLock from a second thread tells whether anyone else holds the page, and a
				// granted lock is released at once.
				granted[0] = p.tryLock(LockType.EXCLUSIVE);
				if (granted[0])
					p.unlock();
			}
		};
		other.start();
		other.join();
		return granted[0];
	}

	@Test
	public void transactionHeaderIsFreeAfterACollectionIsDeleted() throws Exception {
		TransactedOp t = begin();
		org.dorterix.cache.Page header = f.cache.getPages().get(t.frontEndTransactionAddr, false);
		// Deleting a collection that was just created must not leave the transaction header locked
		// against other threads.
		t.deleteCollection(t.createCollection(false), false);
		assertTrue(freeForOthers(header));
		t.rollback();
	}

	@Test
	public void transactionIdsAndHeadersFollowTheirRules() throws Exception {
		// after the turn to negative ids, the ids made before are the compatible ones
		CycledId id = new CycledId((short) -5);
		// -5 ranks above -10 and above Short.MAX_VALUE, and below 100 and -4.
		assertEquals(1, id.compareTo((short) -10));
		assertEquals(1, id.compareTo(Short.MAX_VALUE));
		assertEquals(-1, id.compareTo((short) 100));
		assertEquals(-1, id.compareTo((short) -4));

		BufferReaderWriter wr = new BufferReaderWriter(java.nio.ByteBuffer.allocate(64));
		wr.writeSignature(TransactionHeader.RECYCLED_SIGNATURE);
		try {
			TransactionHeader.load(f, wr);
			fail();
		} catch (DatabaseFormatException e) {
			// a recycled header is read in recovery only
		}
	}

	@Test
	public void deleteStopsTheThreadsAndRemovesTheFile() throws Exception {
		File other = File.openFile(folder.getRoot().getPath() + "/d.db", true, null, null);
		other.delete();
		assertFalse(other.doCommit.isAlive());
		assertFalse(other.recycle.isAlive());
		assertFalse(new java.io.File(folder.getRoot().getPath() + "/d.db").exists());
	}
}
