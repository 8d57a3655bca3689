/*
 * Tests Population, the tuple store reached through createPopulation and getPopulation. @Before
 * opens p.db and @After closes it. filled() writes count tuples, commits and reopens so later
 * reads come from disk, then returns the collection id. Each tuple has type "even" or "odd", a
 * 4-byte field "n" holding i and a text field "#i". show() renders a tuple as type:n:text so tests
 * can compare strings.
 */
package org.dorterix.file.high;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.dorterix.file.Bookmark;
import org.dorterix.file.File;
import org.dorterix.file.Population;
import org.dorterix.file.Transaction;
import org.dorterix.file.Tuple;
import org.dorterix.file.low.TransactionMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PopulationTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	File f;

	@Before
	public void open() throws Exception {
		f = File.open(folder.getRoot().getPath() + "/p.db", null);
	}

	@After
	public void close() throws Exception {
		f.close();
	}

	/**
	 * Tuples and populations obtained before the reopen are not reused afterwards.
	 */
	void reopen() throws Exception {
		f.close();
		open();
	}

	Transaction begin() throws Exception {
		Transaction t = f.getTransaction(TransactionMode.READ_COMMITTED);
		t.begin();
		return t;
	}

	static void add(Population p, int i) throws Exception {
		Tuple t = p.addTuple(i % 2 == 0 ? "even" : "odd");
		// ByteBuffer writes big-endian by default, and show reads the value back with getInt in
		// the same order.
		t.addField(4, "n", false).setData(ByteBuffer.allocate(4).putInt(i).array());
		// The field is sized 20, so text such as "#199" fits in it.
		t.addField(20, "text", false).setData(("#" + i).getBytes());
		t.endUpdate();
	}

	static String show(Tuple t) {
		return t.getType() + ":" + ByteBuffer.wrap(t.getField("n").getData()).getInt() + ":"
				+ new String(t.getField("text").getData());
	}

	static List<String> forward(Population p) throws Exception {
		List<String> result = new ArrayList<String>();
		for (Bookmark b = p.moveFirst(); b != null; b = p.moveNext())
			result.add(show(p.getCurrentTuple()));
		return result;
	}

	short filled(int count) throws Exception {
		Transaction t = begin();
		Population p = t.createPopulation(false);
		for (int i = 0; i < count; i++)
			add(p, i);
		t.commit();
		reopen();
		return (short) p.getCollectionId();
	}

	@Test
	public void tuplesAreStoredAndWalkedBothWays() throws Exception {
		short id = filled(200);
		Transaction t = begin();
		Population p = t.getPopulation(id, false);
		List<String> expected = new ArrayList<String>();
		for (int i = 0; i < 200; i++)
			expected.add((i % 2 == 0 ? "even" : "odd") + ":" + i + ":#" + i);
		assertEquals(expected, forward(p));

		List<String> backward = new ArrayList<String>();
		// Walks from the last tuple with movePrevious; reversed, the result must match the forward
		// order.
		for (Bookmark b = p.moveLast(); b != null; b = p.movePrevious())
			backward.add(show(p.getCurrentTuple()));
		java.util.Collections.reverse(backward);
		assertEquals(expected, backward);
		t.rollback();
	}

	@Test
	public void bookmarkFindsItsTuple() throws Exception {
		short id = filled(10);
		Transaction t = begin();
		Population p = t.getPopulation(id, false);
		p.moveFirst();
		// Six moveNext calls from the first tuple land on tuple 6.
		for (int i = 0; i < 6; i++)
			p.moveNext();
		Bookmark mark = p.getCurrentPos();
		p.moveFirst();
		p.setCurrentPos(mark);
		assertEquals("even:6:#6", show(p.getCurrentTuple()));
		// Moves past the end so the bookmark is shown to work from any position, and then from a
		// new Population in the same transaction.
		while (p.moveNext() != null)
			;
		p.setCurrentPos(mark);
		assertEquals("even:6:#6", show(p.getCurrentTuple()));
		Population fresh = t.getPopulation(id, false);
		fresh.setCurrentPos(mark);
		assertEquals("even:6:#6", show(fresh.getCurrentTuple()));
		t.rollback();
	}

	@Test
	public void updatedAndDeletedTuples() throws Exception {
		short id = filled(5);
		Transaction t = begin();
		Population p = t.getPopulation(id, false);
		p.moveFirst();
		p.moveNext();
		Tuple tuple = p.getCurrentTuple();
		// startUpdate must come before a field change, and endUpdate stores it.
		tuple.startUpdate();
		tuple.getField("text").setData("changed".getBytes());
		tuple.endUpdate();
		// Finds tuple 2 by its rendered text instead of by position.
		for (p.moveFirst(); !show(p.getCurrentTuple()).equals("even:2:#2"); p.moveNext())
			;
		tuple = p.getCurrentTuple();
		// Deleting without startUpdate is refused with a read-only error.
		try {
			tuple.delete();
			fail();
		} catch (PopulationOperationException e) {
			assertEquals("can not delete tuple because it is read-only", e.getMessage());
		}
		tuple.startUpdate();
		tuple.delete();
		tuple.endUpdate();
		t.commit();
		reopen();

		t = begin();
		// Tuple 2 is gone and tuple 1 carries the changed text; the list is sorted because the
		// walk order after these changes is not asserted.
		assertEquals(List.of("even:0:#0", "even:4:#4", "odd:1:changed", "odd:3:#3"),
				sorted(forward(t.getPopulation(id, false))));
		t.rollback();
	}

	static List<String> sorted(List<String> l) {
		java.util.Collections.sort(l);
		return l;
	}

	@Test
	public void emptyPopulationHasNoTuple() throws Exception {
		Transaction t = begin();
		Population p = t.createPopulation(false);
		// moveFirst returns null when the population holds no tuple.
		assertNull(p.moveFirst());
		t.commit();
	}
}
