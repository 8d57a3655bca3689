package org.dorterix.file.high;

import java.io.IOException;

import org.dorterix.Debug;
import org.dorterix.cache.CachingException;
import org.dorterix.file.DatabaseException;
import org.dorterix.file.FileAccessException;
import org.dorterix.file.FileOperationException;
import org.dorterix.file.high.gist.DuplicateHandling;
import org.dorterix.file.high.gist.NodeFactory;
import org.dorterix.file.high.gist.Pointer;
import org.dorterix.file.high.gist.Tree;

/**
 * Structure that can implement Network DBMS ISAM, Bitmaps or Statistics
 * structures. The information stored in the header depends on what the
 * actual purpose of the tree is.
 */
class BTree extends Tree {
	DuplicateHandling onDuplicate;
	long signature; // It identifies the three different ways a B-Tree can
					// be
					// used.
	// it identifies a related collection.
	short relatedTo;

	protected Address rootNode;

	private BTree(NodeFactory f) {
		super(f);
	}

	/**
	 * Opens an existing BTree.
	 *
	 * @param f
	 *            the node factory object that was used to build the BTree
	 * @return a new Tree object, a wrapper around the existing one, or null
	 *         if no header is found
	 */
	public static BTree getBTree(NodeFactory f)
			throws FileAccessException, DatabaseException, FileOperationException {
		// The wrapper is built before the header is read, and is dropped when no header page
		// exists, so callers must check for null.
		BTree result = new BTree(f);
		Debug.getInstance().println("BTree.getBTree() started");

		BTreeHeader hdr = BTreeHeader.load(((BTreeNodeFactory) f).currentTransaction,
				((BTreeNodeFactory) f).collectionId, ((BTreeNodeFactory) f).temporary);

		if (hdr == null) {
			Debug.getInstance().println("BTree.getBTree(): no b-tree header found");
			return null;
		}

		result.rootNode = hdr.rootNode;
		result.signature = hdr.signature;
		result.relatedTo = hdr.relatedTo();

		Debug.getInstance().println("BTree.getBTree(): duplicateHandling = " + Integer.toString(hdr.duplicateHandling));
		// The stored ordinal indexes DuplicateHandling directly; reordering that enum changes the
		// meaning of existing files, and an out-of-range byte throws.
		result.onDuplicate = DuplicateHandling.values()[hdr.duplicateHandling];
		Debug.getInstance().println("BTree.getBTree() completed");
		return result;
	}

	/**
	 * Creates the header page and the root node of a new tree.
	 */
	public static void initialize(NodeFactory f, Collation c, String name, short relatedTo, int treeType,
			DuplicateHandling onDuplicates, byte scaleFactor) throws FileAccessException, DatabaseException,
					CachingException, IOException, FileOperationException {
		Debug.getInstance().println("BTree.initialize() started");

		// Create a page to hold the tree header
		((BTreeNodeFactory) f).currentTransaction.createPage(((BTreeNodeFactory) f).collectionId,
				((BTreeNodeFactory) f).temporary, false);

		// Prepare the BTreeHeader and flush it to the just created
		// location
		BTreeHeader hdr = new BTreeHeader();
		hdr.signature = treeType;
		// Statistics and bitmaps have no collation.
		hdr.collationCulture = (c != null) ? c.getName() : "";
		hdr.collationMode = (c != null) ? c.getLevel() : 0;
		hdr.name = name;
		hdr.relatedCollectionId = relatedTo;
		hdr.duplicateHandling = onDuplicates.ordinal();
		hdr.floatScale = scaleFactor;
		hdr.pageCount = 0;

		// The header is written once before the root node exists, with an empty root slot, so the
		// header page is already valid when newNode() runs.
		hdr.store(((BTreeNodeFactory) f).currentTransaction, ((BTreeNodeFactory) f).collectionId,
				((BTreeNodeFactory) f).temporary);

		// Allocate a root node adding it to the tree: it is a index node in
		// this case
		BTreeIndexNode root = (BTreeIndexNode) f.newNode(null);
		// The root pointer is known only after newNode() has allocated the root page, hence the
		// second store of the header, as newNode() left it with the page counted.
		hdr = BTreeHeader.load(((BTreeNodeFactory) f).currentTransaction, ((BTreeNodeFactory) f).collectionId,
				((BTreeNodeFactory) f).temporary);
		hdr.rootNode = (Address) root.getPointer();

		// After setting the tree root we can store it again
		hdr.store(((BTreeNodeFactory) f).currentTransaction, ((BTreeNodeFactory) f).collectionId,
				((BTreeNodeFactory) f).temporary);
		// Serialize the root node
		f.save(root);
	}

	/**
	 * Reads the header page on every call instead of caching the collation.
	 */
	public Collation getCollation()
			throws DatabaseException, FileAccessException, FileOperationException {
		BTreeHeader hdr = BTreeHeader.load(((BTreeNodeFactory) super.factory).currentTransaction,
				((BTreeNodeFactory) super.factory).collectionId, ((BTreeNodeFactory) super.factory).temporary);
		Debug.getInstance().println("BTree.getCollation() for " + hdr.collationCulture);
		Debug.getInstance().println("BTree.getCollation() mode : " + hdr.collationMode);
		// A stored culture that is not available here throws: another collation would order keys
		// unlike the stored tree.
		return new Collation(hdr.collationCulture, hdr.collationMode);
	}

	public Double getScaleFactor()
			throws DatabaseException, FileAccessException, FileOperationException {
		BTreeHeader hdr = BTreeHeader.load(((BTreeNodeFactory) super.factory).currentTransaction,
				((BTreeNodeFactory) super.factory).collectionId, ((BTreeNodeFactory) super.factory).temporary);
		// Example: a floatScale of 3 gives 1000.0; negative scales give fractions.
		return Math.pow(10.0, hdr.floatScale);
	}

	public DuplicateHandling getDuplicateHandling() {
		return onDuplicate;
	}

	public boolean isIndex() {
		if (signature == BTreeHeader.SIGNATURE_INDEX)
			return true;
		else
			return false;
	}

	public boolean isBitmap() {
		if (signature == BTreeHeader.SIGNATURE_BITMAPPED)
			return true;
		else
			return false;
	}

	public boolean isStatistics() {
		if (signature == BTreeHeader.SIGNATURE_STATISTICS)
			return true;
		else
			return false;
	}

	/**
	 * @return the actual pointer to the root node as stored in the tree header
	 */
	protected org.dorterix.file.high.gist.Pointer getRootNode() {
		return rootNode;
	}

	/**
	 * Change the pointer to the root node. Needed if the root is split
	 *
	 * @param root
	 *            the new value for the root pointer
	 */
	@Override
	protected void setRootNode(Pointer root)
			throws DatabaseException, FileAccessException, FileOperationException {
		BTreeHeader hdr = BTreeHeader.load(((BTreeNodeFactory) super.factory).currentTransaction,
				((BTreeNodeFactory) super.factory).collectionId, ((BTreeNodeFactory) super.factory).temporary);

		// The in-memory root is updated before the store, so it changes even when the store
		// throws.
		rootNode = (Address) root;
		hdr.rootNode = rootNode;
		try {
			hdr.store(((BTreeNodeFactory) super.factory).currentTransaction, ((BTreeNodeFactory) factory).collectionId,
					((BTreeNodeFactory) factory).temporary);
		} catch (CachingException e) {
			// Caching failures are wrapped so callers see the same exception types as the other
			// header methods.
			throw new FileAccessException(e);
		}
	}

	/**
	 * Entries are compared with compareKeys, so key order in this tree follows that comparison.
	 */
	@Override
	public boolean isOrdered() {
		return true;
	}

}
