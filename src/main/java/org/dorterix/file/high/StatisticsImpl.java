/*
 * Gives counters keyed by byte arrays, kept as the entries of one collection's statistics B-tree,
 * together with the page and tuple counts its node factory keeps. getStatistics opens the tree
 * through a new BTreeNodeFactory and refuses any other kind of tree. getCounter and setCounter
 * then search and insert in that tree, while the count getters read the factory, which a
 * population also updates once these statistics are attached to it.
 */
package org.dorterix.file.high;

import org.dorterix.file.DatabaseException;
import org.dorterix.file.FileAccessException;
import org.dorterix.file.FileOperationException;
import org.dorterix.file.Statistics;
import org.dorterix.file.high.gist.Pointer;
import org.dorterix.file.high.gist.ResultFound;
import org.dorterix.file.high.gist.SearchContext;
import org.dorterix.file.low.TransactedOp;

class StatisticsImpl implements Statistics {

	short collectionId;

	boolean temporary;

	BTreeNodeFactory factory = null;

	BTree tree = null;

	TransactedOp transaction = null;

	private StatisticsImpl() {
	}

	public static StatisticsImpl getStatistics(short collectionId,
			boolean temporary, TransactedOp currentTransaction)
	throws FileAccessException, DatabaseException, FileOperationException {
		StatisticsImpl result = new StatisticsImpl();
		result.factory = new BTreeNodeFactory(collectionId, temporary,
				currentTransaction);
		result.tree = BTree.getBTree(result.factory);
		// Null when the collection holds no tree; the remaining fields are then never set.
		if(result.tree == null)
			return null;
		result.collectionId = collectionId;
		result.temporary = temporary;
		// Any other kind of tree is a type mismatch here.
		if(!result.tree.isStatistics()) {
			throw new IndexFormatException("wrong_type");
		}

		result.transaction = currentTransaction;

		return result;
	}

	public int getCollectionId() {
		return this.collectionId;
	}

	class OnResult implements ResultFound {

		public Pointer lastResult;

		/**
		 * Records each match it is given, so after a search lastResult holds the last one
		 * reported.
		 */
		public boolean gotResult(final SearchContext ctx, final Pointer result) {
			lastResult = result;
			return true;
		}

	}

	public long getCounter(final byte[] key) throws FileAccessException,
			DatabaseException, FileOperationException {
		final OnResult results = new OnResult();
		final IsEqual p = new IsEqual(key);
		this.tree.search(p, results);
		// With no match lastResult stays null: the key has no counter yet, which counts 0.
		if (results.lastResult == null)
			return 0;
		// The counter is carried in the low part of the Address pointer stored as the entry's
		// value.
		return ((Address) results.lastResult).low;
	}

	public void setCounter(final byte[] key, long count)
	throws FileAccessException, DatabaseException, FileOperationException {
		final IsEqual p = new IsEqual(key);
		final Address ptr = new Address(count, 0);
		// Whether an existing key is overwritten follows the tree's duplicate rule, which
		// createStatistics sets to REPLACE.
		this.tree.insert(p, ptr, this.tree.getDuplicateHandling());
	}

	@Override
	public void delete() throws FileAccessException, FileOperationException, DatabaseException {
		this.transaction.deleteCollection(this.collectionId, this.temporary);
		this.factory = null;
	}

	@Override
	public long getCount() throws FileAccessException, DatabaseException, FileOperationException {
		return this.factory.getCount();
	}

	@Override
	public long getPageCount() throws FileAccessException, DatabaseException, FileOperationException {
		return this.factory.getPageCount();
	}

	@Override
	public long getRelatedCount() throws DatabaseException,
			FileAccessException, FileOperationException {
		// Related counts are the pages and tuples a population reports through this factory after
		// attachStatistics.
		return this.factory.getRelatedCount();
	}

	@Override
	public long getRelatedPageCount() throws DatabaseException,
			FileAccessException, FileOperationException {
		return this.factory.getRelatedPageCount();
	}

}
