/*
 * Adapts a B-tree stored in one collection to the public Index interface. getIndex binds a
 * BTreeNodeFactory to the collection, its temporary flag and the current transaction, then loads
 * the tree through it. Each key operation wraps the raw key bytes in an IsEqual predicate and
 * casts the caller's Bookmark to Address. Because of that cast, bookmarks must come from this
 * package's Address type.
 */
package org.dorterix.file.high;

import org.dorterix.file.Bookmark;
import org.dorterix.file.DatabaseException;
import org.dorterix.file.FileAccessException;
import org.dorterix.file.FileOperationException;
import org.dorterix.file.Index;
import org.dorterix.file.ResultFound;
import org.dorterix.file.high.gist.Pointer;
import org.dorterix.file.high.gist.SearchContext;
import org.dorterix.file.low.TransactedOp;

/**
 * An index over a B-tree of its collection.
 */
class IndexImpl implements Index {

	/**
	 * This is set only after the tree has loaded, so it is meaningful only on instances that
	 * getIndex returns.
	 */
	short collectionId;

	BTreeNodeFactory factory = null;

	BTree tree = null;

	private IndexImpl() {
	}

	/**
	 * @return the index, or null where the collection holds no tree
	 */
	public static IndexImpl getIndex(final short collectionId, final boolean temporary,
			final TransactedOp currentTransaction) throws FileAccessException, DatabaseException, FileOperationException {
		// The object is built before it is known whether the collection holds a tree. When it does
		// not, it is discarded, and null reaches Transaction.getIndex callers.
		final IndexImpl result = new IndexImpl();
		result.factory = new BTreeNodeFactory(collectionId, temporary, currentTransaction);
		result.tree = BTree.getBTree(result.factory);
		if (result.tree == null)
			return null;
		result.collectionId = collectionId;
		return result;
	}

	public int getCollectionId() {
		return this.collectionId;
	}

	/**
	 * The tree's own duplicate setting is passed on each insert, so a unique index keeps a second
	 * equal key out, and this method then returns false.
	 */
	public boolean insertKey(final byte[] key, final Bookmark pos)
			throws FileAccessException, DatabaseException, FileOperationException {
		// the tree gives no entry back when it keeps a duplicate out
		return this.tree.insert(new IsEqual(key), (Address) pos, this.tree.getDuplicateHandling()) != null;
	}

	public void deleteKey(final byte[] key, final Bookmark pos)
			throws FileAccessException, DatabaseException, FileOperationException {
		// The key and the address are combined into one entry through the factory that is bound to
		// this collection and transaction.
		this.tree.delete(this.factory.newEntry(new IsEqual(key), (Address) pos));
	}

	public void searchKey(final byte[] key, final ResultFound onResults)
			throws FileAccessException, DatabaseException, FileOperationException {
		// The engine's search callback is bridged to the public one. The caller's boolean is
		// returned unchanged, so returning false stops the search, and the SearchContext is passed
		// on as the opaque context object.
		this.tree.search(new IsEqual(key), new org.dorterix.file.high.gist.ResultFound() {
			public boolean gotResult(final SearchContext ctx, final Pointer addr) {
				return onResults.OnResults((Address) addr, ctx);
			}
		});
	}

}
