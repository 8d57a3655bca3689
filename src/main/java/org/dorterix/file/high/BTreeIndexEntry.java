package org.dorterix.file.high;

import org.dorterix.file.high.gist.Predicate;

/**
 * Implements an entry inside a B-Tree index node. It points to an inferior
 * node of the tree and holds a range of keys (from, to).
 * <p>
 * A key is a byte[] that can be compared to others.
 * <p>
 * For multicolumn keys it is the same as putting them together and comparing
 * the whole entity.
 */
class BTreeIndexEntry extends org.dorterix.file.high.gist.Entry {
	/* Pointer to the child node */
	protected Address adr;
	/* Start of the range */
	protected byte[] from;
	/* End of the range */
	protected byte[] to;

	/**
	 * Compare two keys byte by byte.
	 *
	 * @param key1
	 *            search key
	 * @param key2
	 *            candidate key
	 * @return 0 as equal, -1 for key1<key2 +1 for key1>key2
	 */
	public static int compareKeys(byte[] key1, byte[] key2) {
		// Bytes are compared as signed Java values, so 0x80 sorts below 0x00.
		int i;

		// Compare key part one by one from begin to end
		for (i = 0; (i < key1.length) && (i < key2.length); i++) {
			if (key1[i] < key2[i])
				return -1;
			if (key1[i] > key2[i])
				return 1;
		}

		// One or both have ended (0 all ok, short the negative, greater
		// the positive)
		if (i == key1.length) { // key1 ended first
			// With equal common bytes the shorter key is smaller; for example {1} sorts before
			// {1,0}.
			if (i == key2.length)
				return 0;
			return -1;
		}
		return 1;
	}

	/**
	 * Checks if the entry is consistent with the given predicate. It needs a
	 * double dispatch to check the correct predicate.
	 */
	public boolean isConsistent(Predicate p) {
		if (p instanceof IsEqual) {
			// A match needs from <= value <= to, so both ends of the range are inclusive.
			if ((BTreeIndexEntry.compareKeys(((IsEqual) p).value, from) >= 0)
					&& (BTreeIndexEntry.compareKeys(((IsEqual) p).value, to) <= 0))
				return true;
			else
				return false;
		} else if (p instanceof IsBetween) {
			// Two inclusive ranges overlap when each one starts no later than the other ends.
			if ((BTreeIndexEntry.compareKeys(((IsBetween) p).to, from) >= 0)
					&& (BTreeIndexEntry.compareKeys(((IsBetween) p).from, to) <= 0))
				return true;
			else
				return false;
		} else if (p instanceof IsLess) {
			// A one-sided test holds when the near end of the range passes it: from for the
			// upper bounds, to for the lower bounds.
			if (BTreeIndexEntry.compareKeys(((IsLess) p).value, from) > 0)
				return true;
			else
				return false;
		} else if (p instanceof IsLessOrEqual) {
			if (BTreeIndexEntry.compareKeys(((IsLessOrEqual) p).value, from) >= 0)
				return true;
			else
				return false;
		} else if (p instanceof IsGreather) {
			if (BTreeIndexEntry.compareKeys(((IsGreather) p).value, to) < 0)
				return true;
			else
				return false;
		} else if (p instanceof IsGreatherOrEqual) {
			if (BTreeIndexEntry.compareKeys(((IsGreatherOrEqual) p).value, to) <= 0)
				return true;
			else
				return false;
		} else
			throw new org.dorterix.NotImplementedException();
	}

	/**
	 * Extracts the child pointer from the generic object
	 */
	protected org.dorterix.file.high.gist.Pointer getPointer() {
		return adr;
	}

	/**
	 * Stores the pointer to the child into the generic object
	 */
	protected void setPointer(org.dorterix.file.high.gist.Pointer p) {
		// Only the page id and offset are copied; the collection and transaction ids of a reused
		// address keep their old values.
		if (adr == null)
			adr = new Address();
		adr.pageId = ((Address) p).pageId;
		adr.offset = ((Address) p).offset;
	}

	@Override
	public org.dorterix.file.high.gist.Predicate getPredicate() {
		return new IsBetween(from, to);
	}

	@Override
	public void setPredicate(org.dorterix.file.high.gist.Predicate p) {
		boolean ok = false;
		if (p instanceof IsBetween) {
			from = ((IsBetween) p).from;
			to = ((IsBetween) p).to;
			ok = true;
		}
		if (p instanceof IsEqual) {
			from = ((IsEqual) p).value;
			to = ((IsEqual) p).value;
			ok = true;
		}

		if (ok) {
			// Make sure to switch them if they are in the wrong order
			if (BTreeIndexEntry.compareKeys(from, to) > 0) {
				byte[] tmp = from;
				from = to;
				to = tmp;
			}

		} else
			throw new org.dorterix.NotImplementedException();
	}

	@Override
	public boolean equal(org.dorterix.file.high.gist.Entry e) {
		// Pointer equality ignores the transaction id, so entries differing only in it compare
		// equal.
		boolean result = ((BTreeIndexEntry) e).getPointer().equal(getPointer());
		result = result && (compareKeys(((BTreeIndexEntry) e).from, from) == 0);
		result = result && (compareKeys(((BTreeIndexEntry) e).to, to) == 0);
		return result;
	}

}
