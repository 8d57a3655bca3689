/*
 * Exercises the page cache directly: growing the file at end of file, writing changed pages
 * through a WriteList, the collector thread, page locks shared between threads, signature round
 * trips, release of the file handle, and a write-back that fails. The @Before and @After methods
 * capture System.out into printed and restore it, so tests can assert that no exception text was
 * printed. open() builds a Cache in the temporary folder with small collect and lock-timeout
 * options.
 */
package org.dorterix.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;

import org.dorterix.OptionList;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CacheTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	PrintStream out = System.out;
	ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@Before
	public void capture() {
		System.setOut(new PrintStream(printed, true));
	}

	@After
	public void restore() {
		System.setOut(out);
	}

	/**
	 * Small pageCollectTime and pageLockTimeout values make collection run often and keep lock
	 * waits short.
	 */
	Cache open(String name) throws Exception {
		OptionList o = new OptionList();
		o.set("pageCollectTime", "1");
		o.set("pageLockTimeout", "100");
		return new Cache(folder.getRoot().getPath() + "/" + name, o);
	}

	@Test
	public void growsOnEndOfFileAndWritesChangedPagesThrough() throws Exception {
		Cache c = open("c.dat");
		// This is the last byte of the 40th page: 40 * 8192 - 1 = 327679.
		long last = 40 * 8192 - 1;
		Page p = null;
		// get throws EOFException while the file is shorter than that address. Each catch appends
		// one page, so the loop ends once 40 pages exist.
		while (p == null) {
			try {
				p = c.getPages().get(last, false);
			} catch (EOFException e) {
				c.getPages().newPage();
			}
		}
		// Resetting the counters lets getCacheHits count only the reads that follow.
		c.getPages().resetCounters();
		WriteList lst = c.getWriteList();
		// Writes its index at offset 0 of pages 1 to 39, and update records each changed page in
		// the write list.
		for (int i = 1; i < 40; i++) {
			p = c.getPages().get(i * 8192L, false);
			BufferReaderWriter wr = p.getReaderWriter();
			wr.setPosition(0);
			wr.writeInt32(i);
			p.update(lst);
		}
		// Page 1 was just read, so reading it again should count as a cache hit.
		c.getPages().get(8192, false);
		assertTrue(c.getPages().getCacheHits() > 0);
		// Syncing before close makes the reopened cache read the values back from disk.
		lst.sync();
		c.close();

		c = open("c.dat");
		for (int i = 1; i < 40; i++) {
			BufferReaderWriter wr = c.getPages().get(i * 8192L, false).getReaderWriter();
			wr.setPosition(0);
			assertEquals(i, wr.readInt32());
		}
		c.close();
		assertFalse(printed.toString().contains("Exception"));
	}

	@Test
	public void collectorRunsWhilePagesAreAdded() throws Exception {
		final Cache c = open("g.dat");
		// Runs 200 recycle calls while the main thread adds 400 pages, to exercise the collector
		// under concurrent growth. The test passes when no exception text is printed.
		Thread collector = new Thread() {
			public void run() {
				for (int i = 0; i < 200; i++)
					c.collectorThread.recycle(true);
			}
		};
		collector.start();
		for (int i = 0; i < 400; i++)
			c.getPages().newPage();
		collector.join();
		c.close();
		assertFalse(printed.toString().contains("Exception"));
	}

	@Test
	public void pageLockedAndUnlockedFromTwoThreads() throws Exception {
		Cache c = open("l.dat");
		c.getPages().newPage();
		final Page p = c.getPages().get(0, true);
		final CountDownLatch granted = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		assertTrue(p.tryLock(LockType.SHARED));
		Thread other = new Thread() {
			public void run() {
				// The true argument makes this thread wait for the exclusive lock until the main
				// thread releases its shared lock.
				p.tryLock(LockType.EXCLUSIVE, true);
				granted.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
				}
				p.unlock();
			}
		};
		other.start();
		// Gives the other thread time to start waiting before the shared lock is released.
		Thread.sleep(100);
		p.unlock();
		granted.await();
		// the other thread holds the page: it is refused here
		assertFalse(p.tryLock(LockType.EXCLUSIVE));
		assertFalse(p.tryLock(LockType.SHARED));
		release.countDown();
		other.join();
		// Once the other thread has unlocked, the exclusive lock can be granted again.
		assertTrue(p.tryLock(LockType.EXCLUSIVE));
		p.unlock();
		p.unlock();
		c.close();
		assertFalse(printed.toString().contains("IllegalMonitorStateException"));
	}

	@Test
	public void collectorKeepsThePageObjectLoadedAgain() throws Exception {
		String path = folder.getRoot().getPath() + "/e.dat";
		try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(path, "rw")) {
			// Creates a file of two pages, so the page at 8192 exists without calling newPage.
			f.setLength(2 * 8192);
		}
		OptionList o = new OptionList();
		o.set("pageRetentionDuration", "1");
		o.set("pageCollectCount", "1");
		Cache c = new Cache(path, o);
		// the cycles are run here, one at a time
		while (c.collectorThread.getState() != Thread.State.TIMED_WAITING)
			Thread.sleep(1);
		c.collectorThread.stopGC();
		synchronized (c.collectorThread) {
			c.collectorThread.notify();
		}
		c.collectorThread.join();

		Page old = c.getPages().get(8192, false);
		c.getPages().get(8192, false);
		// One collection cycle drops the old page object, so the next get loads a new one.
		c.collectorThread.recycle(true);
		Page current = c.getPages().get(8192, false);
		assertTrue(current != old);
		// the second entry of the old object in the list is collected
		c.collectorThread.recycle(true);
		assertTrue(c.getPages().get(8192, false) == current);
		c.close();
	}

	@Test
	public void signatureOfAnyBytesReadsBack() throws Exception {
		Cache c = open("s.dat");
		BufferReaderWriter wr = c.getPages().newPage().getReaderWriter();
		wr.setPosition(0);
		// Both values have the sign bit set, so the round trip must keep negative signatures
		// intact.
		wr.writeSignature(0x80FF7F01);
		wr.writeSignature(-2);
		wr.setPosition(0);
		assertEquals(0x80FF7F01, wr.readSignature());
		assertEquals(-2, wr.readSignature());
		c.close();
	}

	@Test
	public void closeReleasesTheFile() throws Exception {
		// On Linux, /proc/self/fd lists the open descriptors of this process. Five open and close
		// cycles must leave their number unchanged.
		java.io.File fds = new java.io.File("/proc/self/fd");
		int before = fds.list().length;
		for (int i = 0; i < 5; i++)
			open("f.dat").close();
		assertEquals(before, fds.list().length);
	}

	@Test
	public void lockOfAnotherTypeReplacesTheThreadsLockEverywhere() throws Exception {
		Cache c = open("u.dat");
		c.getPages().newPage();
		Page p = c.getPages().get(8192, false);
		assertTrue(p.tryLock(LockType.SHARED));
		// The same thread asks for an exclusive lock while holding a shared one. A single unlock
		// must then empty globalLockList, so the exclusive lock replaced the shared one rather
		// than being added beside it.
		assertTrue(p.tryLock(LockType.EXCLUSIVE));
		p.unlock();
		assertTrue(c.lockDriver.globalLockList.isEmpty());
		c.close();
	}

	@Test
	public void pageThatCannotBeWrittenStaysCached() throws Exception {
		Cache c = open("w.dat");
		// This driver's sync always throws IOException. It is installed in both the cache and the
		// collector, so every write-back fails.
		BufferedIo full = new BufferedIo() {
			public synchronized void sync(Object buffer, long addr) throws java.io.IOException {
				throw new java.io.IOException("disk full");
			}
		};
		full.mapFile(folder.getRoot().getPath() + "/w.dat");
		// The old driver is closed before it is replaced, so its file handle is not left open.
		c.driver.close();
		c.driver = c.collectorThread.driver = full;
		c.getPages().newPage();
		Page p = c.getPages().get(8192, false);
		BufferReaderWriter wr = p.getReaderWriter();
		wr.setPosition(0);
		wr.writeInt32(7);
		p.update(c.getWriteList());
		// Twice the retention duration in cycles is enough for a page to be dropped, yet a changed
		// page that could not be written must stay the same cached object.
		for (int i = 0; i < 2 * c.collectorThread.retentionDuration; i++)
			c.collectorThread.recycle(true);
		assertTrue(c.getPages().get(8192, false) == p);
		// close has to report the failed write through an IOException instead of discarding the
		// page.
		try {
			c.close();
			fail("a page that cannot be written is lost by close");
		} catch (java.io.IOException e) {
			assertEquals("disk full", e.getMessage());
		}
	}

	@Test
	public void pageWhoseReferenceWasClearedIsCachedAgain() throws Exception {
		Cache c = open("r.dat");
		c.getPages().newPage();
		SoftCollection pages = (SoftCollection) c.getPages();
		pages.get(8192, false);
		// Clears the cached reference for address 8192 while holding the collection's monitor, as
		// if memory pressure had reclaimed the page. The next get must load the page and cache it
		// again, so a repeated get returns the same object.
		synchronized (pages) {
			pages.hash.get(8192L).clear();
		}
		Page p = pages.get(8192, false);
		assertTrue(pages.get(8192, false) == p);
		c.close();
	}
}
