/*
 * Exercises a transaction's validator against a population that has a unique code index and a
 * separate references index. open builds the three collections once and records code 9 in the
 * references index, and begin adds three rules that commit then enforces: name is required, code
 * is unique and kept in the codes index, and a code may not be referenced when its tuple is
 * deleted. The helpers add tuples, expect a commit to fail with a given message, and delete or
 * update tuples by code, each in a transaction of its own.
 */
package org.dorterix.file.high;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;

import org.dorterix.file.Bookmark;
import org.dorterix.file.File;
import org.dorterix.file.Population;
import org.dorterix.file.Transaction;
import org.dorterix.file.Tuple;
import org.dorterix.file.ValidationFailureException;
import org.dorterix.file.ValidatorRule;
import org.dorterix.file.low.TransactionMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ValidationTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	File f;
	/**
	 * Collection ids made in open, which every test uses to reach the same collections.
	 */
	short population, unique, references;

	@Before
	public void open() throws Exception {
		f = File.open(folder.getRoot().getPath() + "/v.db", null);
		Transaction t = f.getTransaction(TransactionMode.READ_COMMITTED);
		t.begin();
		population = (short) t.createPopulation(false).getCollectionId();
		unique = (short) t.createIndex(false, population, "codes", false, null).getCollectionId();
		references = (short) t.createIndex(false, (short) 0, "references", true, null).getCollectionId();
		// a record of another population refers to code 9
		t.getIndex(references, false).insertKey(IndexTest.key(9), new Address(1, 1));
		t.commit();
	}

	@After
	public void close() throws Exception {
		f.close();
	}

	static ValidatorRule rule(ValidatorRule.ruleType type, String field, short collectionId) {
		ValidatorRule r = new ValidatorRule();
		r.rule = type;
		r.fieldName = field;
		r.secondaryObjectName = "";
		r.secondaryObjectCollectionId = collectionId;
		return r;
	}

	Transaction begin() throws Exception {
		Transaction t = f.getTransaction(TransactionMode.READ_COMMITTED);
		t.begin();
		// Rules are added to the validator of one transaction, so each begin adds them again.
		t.getValidator().addRule(rule(ValidatorRule.ruleType.NOT_NULL, "name", (short) 0));
		t.getValidator().addRule(rule(ValidatorRule.ruleType.INDEX_LOCATION, "code", unique));
		t.getValidator().addRule(rule(ValidatorRule.ruleType.REFERENCED_IN, "code", references));
		return t;
	}

	static void add(Population p, String name, int code) throws Exception {
		Tuple t = p.addTuple("t");
		// A null name leaves the field out altogether, which is how the NOT_NULL rule is made to
		// fail.
		if (name != null)
			t.addField(10, "name", false).setData(name.getBytes());
		// delete and update read the code back with ByteBuffer.getInt, which is big-endian, and
		// compare it to the code passed in.
		t.addField(4, "code", false).setData(IndexTest.key(code));
		t.endUpdate();
	}

	/**
	 * fail() throws AssertionError, not ValidationFailureException, so a commit that succeeds is
	 * not swallowed by the catch.
	 */
	static void failsWith(Transaction t, String message) throws Exception {
		try {
			t.commit();
			fail();
		} catch (ValidationFailureException e) {
			assertEquals(message, e.getMessage());
		}
	}

	void delete(int code) throws Exception {
		Transaction t = begin();
		Population p = t.getPopulation(population, false);
		for (Bookmark b = p.moveFirst(); b != null; b = p.moveNext()) {
			Tuple tuple = p.getCurrentTuple();
			if (ByteBuffer.wrap(tuple.getField("code").getData()).getInt() == code) {
				tuple.startUpdate();
				tuple.delete();
				tuple.endUpdate();
			}
		}
		// open listed code 9 in the references index, so only the deletion of code 9 is refused.
		if (code == 9)
			failsWith(t, "key code have foreign references in " + references);
		else
			t.commit();
	}

	@Test
	public void requiredFieldAndDuplicateFail() throws Exception {
		Transaction t = begin();
		add(t.getPopulation(population, false), null, 1);
		failsWith(t, "a value is required for field name");

		t = begin();
		Population p = t.getPopulation(population, false);
		add(p, "a", 2);
		// Two tuples with code 2 in the same transaction are caught at commit, not when they are
		// added.
		add(p, "b", 2);
		failsWith(t, "value of code already exists in " + unique);
	}

	@Test
	public void indexKeptUpToDateAndReferencesChecked() throws Exception {
		Transaction t = begin();
		Population p = t.getPopulation(population, false);
		add(p, "a", 5);
		add(p, "b", 9);
		// collections of other kinds in the same transaction are not validated
		t.createBitmap(false, "b", population).setKey(IndexTest.key(1), 1);
		t.createStatistics(false, "s", population).setCounter(IndexTest.key(1), 1);
		t.commit();
		t = begin();
		assertEquals(1, IndexTest.search(t.getIndex(unique, false), 5).size());
		t.rollback();

		// The deletion of 9 fails its commit, so 9 stays in the unique index while 5 is removed,
		// as the checks below show.
		delete(9);
		delete(5);
		t = begin();
		assertEquals(0, IndexTest.search(t.getIndex(unique, false), 5).size());
		assertEquals(1, IndexTest.search(t.getIndex(unique, false), 9).size());
		t.rollback();
	}

	@Test
	public void onlyTupleIsDeletedAndItsKeyFreed() throws Exception {
		Transaction t = begin();
		add(t.getPopulation(population, false), "a", 5);
		t.commit();
		delete(5);
		t = begin();
		assertEquals(0, IndexTest.search(t.getIndex(unique, false), 5).size());
		add(t.getPopulation(population, false), "b", 5);
		t.commit();
	}

	@Test
	public void referenceThatCannotBeSearchedFailsTheDeletion() throws Exception {
		Transaction t = begin();
		add(t.getPopulation(population, false), "a", 5);
		add(t.getPopulation(population, false), "b", 6);
		t.commit();
		t = f.getTransaction(TransactionMode.READ_COMMITTED);
		t.begin();
		// a population holds no index to search for references
		t.getValidator().addRule(rule(ValidatorRule.ruleType.REFERENCED_IN, "code", population));
		Population p = t.getPopulation(population, false);
		p.moveFirst();
		Tuple tuple = p.getCurrentTuple();
		tuple.startUpdate();
		tuple.delete();
		tuple.endUpdate();
		// Any validation failure will do here; what matters is that the failed commit leaves code
		// 5 and its key in place.
		try {
			t.commit();
			fail();
		} catch (ValidationFailureException e) {
		}
		t = begin();
		assertEquals(1, IndexTest.search(t.getIndex(unique, false), 5).size());
		t.rollback();
	}

	/**
	 * Only the NOT_NULL and INDEX_LOCATION rules are added, so a changed code is not checked
	 * against the references index.
	 */
	void update(int code, String field, byte[] value) throws Exception {
		Transaction t = f.getTransaction(TransactionMode.READ_COMMITTED);
		t.begin();
		t.getValidator().addRule(rule(ValidatorRule.ruleType.NOT_NULL, "name", (short) 0));
		t.getValidator().addRule(rule(ValidatorRule.ruleType.INDEX_LOCATION, "code", unique));
		Population p = t.getPopulation(population, false);
		p.moveFirst();
		// Steps from the first tuple until the code matches; callers pass a code that exists.
		while (ByteBuffer.wrap(p.getCurrentTuple().getField("code").getData()).getInt() != code)
			p.moveNext();
		Tuple tuple = p.getCurrentTuple();
		tuple.startUpdate();
		tuple.getField(field).setData(value);
		tuple.endUpdate();
		t.commit();
	}

	@Test
	public void updatedTuplesKeepOneKeyEachAtTheirNewPlace() throws Exception {
		Transaction t = begin();
		Population p = t.getPopulation(population, false);
		for (int i = 0; i < 11; i++)
			add(p, "n" + i, i);
		t.commit();
		update(2, "name", "changed".getBytes());
		update(4, "code", IndexTest.key(40));

		t = begin();
		assertEquals(0, IndexTest.search(t.getIndex(unique, false), 4).size());
		p = t.getPopulation(population, false);
		for (int code : new int[] { 2, 40 }) {
			java.util.List<Long> found = IndexTest.search(t.getIndex(unique, false), code);
			assertEquals(1, found.size());
			// The value found in the index becomes the first part of an Address that positions the
			// population on the tuple, whose code must then match the key searched.
			p.setCurrentPos(new Address(found.get(0), 0));
			assertEquals(code, ByteBuffer.wrap(p.getCurrentTuple().getField("code").getData()).getInt());
		}
		t.rollback();
	}
}
