/*
 * Tests B-tree indexes made by Transaction.createIndex: refusal of duplicate keys, collation and
 * scale options, deletion of a single key and record, many shuffled keys across reopens, range
 * predicates with stopped and resumed searches, and how Address packs its fields. It inherits
 * begin(), reopen() and folder from QuietFileTest. Keys are ints encoded by KeyGenerator into 4
 * bytes. search returns the low field of each Address found, in callback order.
 */
package org.dorterix.file.high;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.dorterix.OptionList;
import org.dorterix.cache.BufferReaderWriter;
import org.dorterix.file.Bookmark;
import org.dorterix.file.Index;
import org.dorterix.file.ResultFound;
import org.dorterix.file.Transaction;
import org.dorterix.file.high.gist.Pointer;
import org.dorterix.file.high.gist.Predicate;
import org.dorterix.file.high.gist.SearchContext;
import org.dorterix.file.low.TransactedOp;
import org.junit.Test;

public class IndexTest extends QuietFileTest {

	static byte[] key(int value) {
		KeyGenerator gen = new KeyGenerator(4, null);
		gen.writeInt32(value);
		return gen.getKey();
	}

	static List<Long> search(Index idx, int value) throws Exception {
		final List<Long> found = new ArrayList<Long>();
		idx.searchKey(key(value), new ResultFound() {
			public boolean OnResults(Bookmark target, Object context) {
				found.add(((Address) target).low);
				return true;
			}
		});
		return found;
	}

	@Test
	public void uniqueIndexRefusesSecondKeyWhateverTheRecord() throws Exception {
		Transaction t = begin();
		// As the asserts below show, false as the fourth argument gives an index that refuses a
		// second entry for a key; "a" and the other tests pass true.
		Index idx = t.createIndex(false, (short) 0, "u", false, null);
		// A newly created index has exactly one page.
		assertEquals(1, ((IndexImpl) idx).factory.getPageCount());
		assertTrue(idx.insertKey(key(5), new Address(50, 1)));
		assertFalse(idx.insertKey(key(5), new Address(51, 1)));
		// The key is refused even when paired with the record already stored, so only 50 is found.
		assertFalse(idx.insertKey(key(5), new Address(50, 1)));
		assertEquals(List.of(50L), search(idx, 5));
		t.commit();
	}

	@Test
	public void collationAndScaleComeFromOptions() throws Exception {
		// The options are stored as an XML properties file and read back through OptionList.load,
		// the same way they would come from disk.
		java.util.Properties p = new java.util.Properties();
		p.setProperty("collationName", Collation.DEFAULT_CULTURE);
		p.setProperty("collationLevel", "1");
		p.setProperty("scaleFactor", "2");
		String xml = folder.getRoot().getPath() + "/options.xml";
		try (java.io.FileOutputStream o = new java.io.FileOutputStream(xml)) {
			p.storeToXML(o, null);
		}
		Transaction t = begin();
		Index idx = t.createIndex(false, (short) 0, "c", true, OptionList.load(xml));
		BTree tree = ((IndexImpl) t.getIndex((short) idx.getCollectionId(), false)).tree;
		assertEquals(Collation.DEFAULT_CULTURE, tree.getCollation().getName());
		assertEquals(Collation.PRIMARY_MATCH, tree.getCollation().getLevel());
		assertEquals(100.0, tree.getScaleFactor(), 0);
		TransactedOp op = ((TransactionImpl) t).currentTransaction;
		BTreeHeader hdr = BTreeHeader.load(op, (short) idx.getCollectionId(), false);
		// Stores a culture name that cannot be found. getCollation then throws, which shows the
		// tree takes its collation from the stored header.
		hdr.collationCulture = "nowhere";
		hdr.store(op, (short) idx.getCollectionId(), false);
		try {
			tree.getCollation();
			fail();
		} catch (CollationNotAvailableException e) {
			// another collation would order the keys otherwise
		}
		t.commit();
	}

	@Test
	public void deleteRemovesThatKeyAndRecordOnly() throws Exception {
		Transaction t = begin();
		Index idx = t.createIndex(false, (short) 0, "d", true, null);
		for (int i = 0; i < 5; i++) {
			// Key i gets the two records 10i and 10i + 1.
			idx.insertKey(key(i), new Address(10 * i, 1));
			idx.insertKey(key(i), new Address(10 * i + 1, 1));
		}
		idx.deleteKey(key(2), new Address(20, 1));
		// Record 99 was never stored under key 3, so this delete leaves both of that key's records
		// in place.
		idx.deleteKey(key(3), new Address(99, 1));
		assertEquals(List.of(21L), search(idx, 2));
		assertEquals(List.of(30L, 31L), search(idx, 3));
		assertEquals(List.of(10L, 11L), search(idx, 1));
		t.commit();
	}

	@Test
	public void manyShuffledKeysAreFoundOnceThenDeleted() throws Exception {
		final int count = 3000;
		List<Integer> values = new ArrayList<Integer>();
		for (int i = 0; i < count; i++)
			values.add(i);
		// Seed 7 gives the same shuffled order on every run.
		Collections.shuffle(values, new Random(7));
		Transaction t = begin();
		Index unique = t.createIndex(false, (short) 0, "u", false, null);
		Index any = t.createIndex(false, (short) 0, "a", true, null);
		for (int v : values) {
			assertTrue(unique.insertKey(key(v), new Address(v, 1)));
			any.insertKey(key(v), new Address(v, 1));
		}
		t.commit();
		// The ids are kept because Index objects are looked up again after each reopen.
		short[] ids = { (short) unique.getCollectionId(), (short) any.getCollectionId() };
		reopen();

		t = begin();
		for (short id : ids) {
			Index idx = t.getIndex(id, false);
			for (int v = 0; v < count; v++)
				assertEquals(List.of((long) v), search(idx, v));
			// Deletes the first third of the shuffled values, 1000 keys, from each index.
			for (int v : values.subList(0, count / 3))
				idx.deleteKey(key(v), new Address(v, 1));
		}
		t.commit();
		reopen();

		t = begin();
		for (short id : ids) {
			Index idx = t.getIndex(id, false);
			for (int i = 0; i < count; i++) {
				int v = values.get(i);
				// The first 1000 shuffled values were deleted and must find nothing; every other
				// value must still find its single record.
				assertEquals(i < count / 3 ? List.of() : List.of((long) v), search(idx, v));
			}
		}
		t.rollback();
	}

	@Test
	public void keysBesideAKeyOfManyLeavesAreFound() throws Exception {
		List<Integer> values = new ArrayList<Integer>();
		for (int v = -1250; v < 1250; v++)
			values.add(v);
		Collections.shuffle(values, new Random(1));
		Transaction t = begin();
		Index idx = t.createIndex(false, (short) 0, "n", true, null);
		// Stores 600 entries under one key, then 2500 distinct keys from -1250 to 1249, shuffled,
		// around it. Every key must then be found once, and the repeated key all 600 times.
		for (int i = 0; i < 600; i++)
			idx.insertKey(key(777777), new Address(100000 + i, 1));
		for (int v : values)
			idx.insertKey(key(v), new Address(5000 + v, 1));
		t.commit();
		short id = (short) idx.getCollectionId();
		reopen();

		t = begin();
		idx = t.getIndex(id, false);
		for (int v : values)
			assertEquals(List.of(5000L + v), search(idx, v));
		assertEquals(600, search(idx, 777777).size());
		t.rollback();
	}

	/** Collects the addresses found, and stops the search after each stopEvery of them. */
	static class Collect implements org.dorterix.file.high.gist.ResultFound {
		List<Long> found = new ArrayList<Long>();
		SearchContext ctx;
		int stopEvery;

		/**
		 * Keeps the context of the latest result so a stopped search can resume from it. With
		 * stopEvery 7, the 7th, 14th and later multiples return false and stop the search; with 0
		 * it never stops.
		 */
		public boolean gotResult(SearchContext c, Pointer p) {
			found.add(((Address) p).low);
			ctx = c;
			return stopEvery == 0 || found.size() % stopEvery != 0;
		}
	}

	@Test
	public void rangeSearchesFindTheirKeysAndAStoppedSearchGoesOn() throws Exception {
		Transaction t = begin();
		BTree tree = ((IndexImpl) t.createIndex(false, (short) 0, "r", true, null)).tree;
		for (int v = 0; v < 2000; v++)
			tree.insert(new IsEqual(key(v)), new Address(v, 1), tree.getDuplicateHandling());
		byte[] bound = key(1000);
		Predicate[] ps = { new IsLess(bound), new IsLessOrEqual(bound), new IsGreather(bound),
				new IsGreatherOrEqual(bound) };
		for (int i = 0; i < ps.length; i++) {
			List<Long> expected = new ArrayList<Long>();
			for (long v = 0; v < 2000; v++) {
				// The expected set is built with compareKeys on the encoded keys, not from int
				// order, so it follows whatever order the encoding gives.
				int c = BTreeIndexEntry.compareKeys(key((int) v), bound);
				// i from 0 to 3 selects <, <=, > and >=, matching the order of ps.
				if (i == 0 ? c < 0 : i == 1 ? c <= 0 : i == 2 ? c > 0 : c >= 0)
					expected.add(v);
			}
			Collect all = new Collect();
			tree.search(ps[i], all);
			// Sorting drops the order of results from the comparison; only which addresses were
			// found is checked.
			Collections.sort(all.found);
			assertEquals(expected, all.found);
			Collect resumed = new Collect();
			resumed.stopEvery = 7;
			// The first call passes a null context. Each call that stops after seven results is
			// repeated with the saved context until search returns true.
			while (!tree.search(ps[i], resumed.ctx, resumed))
				;
			Collections.sort(resumed.found);
			assertEquals(expected, resumed.found);
		}
		t.rollback();
	}

	@Test
	public void addressOfAHighTransactionIdKeepsItsCollection() throws Exception {
		BufferReaderWriter wr = new BufferReaderWriter(java.nio.ByteBuffer.allocate(Address.SIZEOF));
		// The low value 8192 * 3 + 5 = 24581 yields page 3. The high value (7 << 16) | 0x8001
		// splits into collection 7 and the transaction id 0x8001, which reads back as a negative
		// short. Its sign bit must not spill into the collection id.
		Address.store(new Address(8192 * 3 + 5, (7 << 16) | 0x8001), wr);
		wr.setPosition(0);
		Address a = Address.load(wr);
		assertEquals(7, a.collectionId);
		assertEquals((short) 0x8001, a.transactionId);
		assertEquals(3, a.pageId);
	}
}
