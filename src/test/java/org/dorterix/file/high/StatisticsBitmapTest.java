/*
 * Checks the statistics and bitmap collections of a transaction: counters and bits are written,
 * committed and read back after reopening, and a tree of one kind is refused when opened as
 * another. Each test starts from the fresh file of QuietFileTest and ends by committing or rolling
 * back its transaction.
 */
package org.dorterix.file.high;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.dorterix.file.BitFound;
import org.dorterix.file.Bitmap;
import org.dorterix.file.Statistics;
import org.dorterix.file.Transaction;
import org.junit.Test;

public class StatisticsBitmapTest extends QuietFileTest {

	@Test
	public void countersPerKey() throws Exception {
		Transaction t = begin();
		Statistics s = t.createStatistics(false, "s", (short) 0);
		for (int i = 0; i < 200; i++)
			s.setCounter(IndexTest.key(i), 1000 + i);
		// Setting key 7 a second time overwrites its counter, so the read-back expects 5 there
		// instead of 1007.
		s.setCounter(IndexTest.key(7), 5);
		t.commit();
		short id = (short) s.getCollectionId();
		reopen();

		t = begin();
		s = t.getStatistics(id, false);
		for (int i = 0; i < 200; i++)
			assertEquals(i == 7 ? 5 : 1000 + i, s.getCounter(IndexTest.key(i)));
		// A key that was never set reads as zero instead of failing.
		assertEquals(0, s.getCounter(IndexTest.key(500)));
		t.rollback();
	}

	@Test
	public void eachKindOfTreeIsRefusedAsAnother() throws Exception {
		Transaction t = begin();
		short index = (short) t.createIndex(false, (short) 0, "i", true, null).getCollectionId();
		short bitmap = (short) t.createBitmap(false, "b", (short) 0).getCollectionId();
		// Each tree opened as statistics fails with the same message, while the index opened as a
		// bitmap fails with the wrong_type code checked below.
		for (short id : new short[] { index, bitmap }) {
			try {
				t.getStatistics(id, false);
				fail();
			} catch (IndexFormatException e) {
				assertEquals("can't open index: index sub-type (tree, bitmap,...) does not match", e.getMessage());
			}
		}
		try {
			t.getBitmap(index, false);
			fail();
		} catch (IndexFormatException e) {
			assertEquals("wrong_type", e.errorCode);
		}
		t.commit();
	}

	@Test
	public void bitsPerKey() throws Exception {
		byte[] a = IndexTest.key(1);
		byte[] b = IndexTest.key(2);
		Transaction t = begin();
		Bitmap bm = t.createBitmap(false, "b", (short) 0);
		bm.setKey(a, 3);
		bm.setKey(a, 700);
		bm.setKey(a, 20000);
		bm.setKey(a, 100000);
		// Clearing bit 3 leaves the other bits of key a untouched, and key b gets bit 4 of its
		// own, so the checks show that bits do not leak between keys.
		bm.resetKey(a, 3);
		bm.setKey(b, 4);
		t.commit();
		short id = (short) bm.getCollectionId();
		reopen();

		t = begin();
		bm = t.getBitmap(id, false);
		assertTrue(bm.isSet(a, 700));
		assertTrue(bm.isSet(a, 20000));
		assertTrue(bm.isSet(a, 100000));
		assertFalse(bm.isSet(a, 3));
		assertFalse(bm.isSet(a, 4));
		assertFalse(bm.isSet(a, 200000));
		assertTrue(bm.isSet(b, 4));
		assertFalse(bm.isSet(b, 700));
		assertFalse(bm.isSet(IndexTest.key(3), 4));
		final List<Long> ones = new ArrayList<Long>();
		// As the assertion shows, these flags make the callback receive only the set bits of a, in
		// ascending order.
		bm.getBits(a, false, true, new BitFound() {
			public boolean OnResults(long bitNumber, boolean isSet) {
				ones.add(bitNumber);
				return true;
			}
		});
		assertEquals(List.of(700L, 20000L, 100000L), ones);
		final List<Long> zeros = new ArrayList<Long>();
		// With the flags reversed the callback receives the clear bits of b from 0 upwards, so bit
		// 4 is skipped, and returning false once five are gathered ends the walk at 5.
		bm.getBits(b, true, false, new BitFound() {
			public boolean OnResults(long bitNumber, boolean isSet) {
				zeros.add(bitNumber);
				return zeros.size() < 5;
			}
		});
		assertEquals(List.of(0L, 1L, 2L, 3L, 5L), zeros);
		t.rollback();
	}
}
