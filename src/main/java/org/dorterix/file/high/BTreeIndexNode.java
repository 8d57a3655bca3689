package org.dorterix.file.high;

import java.util.ArrayList;

import org.dorterix.file.DatabaseException;
import org.dorterix.file.FileAccessException;
import org.dorterix.file.high.gist.Entry;
import org.dorterix.file.high.gist.Node;
import org.dorterix.file.high.gist.NodeFactory;
import org.dorterix.file.high.gist.Predicate;
import org.dorterix.file.low.Page;
import org.dorterix.file.low.TransactionFailureException;

/**
 * Stores the entries, which are nodes or leaves.
 */
class BTreeIndexNode extends org.dorterix.file.high.gist.Node {
	public static final int SIGNATURE = 0x494E4458;

	// Array of all nodes of this index node
	protected ArrayList<BTreeIndexEntry> subNodes = new ArrayList<BTreeIndexEntry>();

	boolean leaf;
	Page container;
	Address parentNode;
	float fillFactor;
	short level; // level of the node in the tree (0 = leaf)

	/**
	 * Get the level of the node; 0 means it is a leaf
	 *
	 * @return the node level
	 */
	public int getLevel() {
		return level;
	}

	/**
	 * Retrieve a reference to an entry
	 *
	 * @param i
	 *            the entry number
	 * @return the reference to the generic subnode
	 */
	@Override
	public Entry getEntry(int i) {
		return subNodes.get(i);
	}

	/**
	 * Replace an entry of the node
	 *
	 * @param i
	 *            the entry number
	 * @param e
	 *            the Entry to be set
	 */
	@Override
	public void setEntry(int i, Entry e) {
		subNodes.set(i, (BTreeIndexEntry) e);
	}

	/**
	 * Add an entry to the node, after the entries whose upper bound is lower, or the same with a
	 * lower bound that is not greater, so that the entries stay in the ascending order the stored
	 * format needs: on load, an entry's lower bound is the upper bound of the entry before it
	 *
	 * @param e
	 *            the Entry to be added
	 */
	@Override
	public void addEntry(Entry e) {
		BTreeIndexEntry added = (BTreeIndexEntry) e;
		int i = subNodes.size();
		while (i > 0 && (BTreeIndexEntry.compareKeys(subNodes.get(i - 1).to, added.to) > 0
				|| (BTreeIndexEntry.compareKeys(subNodes.get(i - 1).to, added.to) == 0
						&& BTreeIndexEntry.compareKeys(subNodes.get(i - 1).from, added.from) > 0)))
			i--;
		subNodes.add(i, added);
	}

	/**
	 * Removes an entry from an index node
	 *
	 * @param i
	 *            the (ordered) position of the element to be removed
	 */
	@Override
	public void removeEntry(int i) {
		subNodes.remove(i);
	}

	@Override
	public int length() {
		return subNodes.size();
	}

	@Override
	public Predicate union() {
		// Compute the minimum and maximum (lexicographically) amongst the
		// subnodes
		byte[] min = subNodes.get(0).from;
		byte[] max = subNodes.get(0).to;

		for (int i = 0; i < subNodes.size(); i++) {
			if (BTreeIndexEntry.compareKeys(min, subNodes.get(i).from) > 0)
				min = subNodes.get(i).from;
			if (BTreeIndexEntry.compareKeys(max, subNodes.get(i).to) < 0)
				max = subNodes.get(i).to;
		}

		// Return a predicate, in the form of an IsBetween between the
		// minimum and the maximum
		return new IsBetween(min, max);
	}

	@Override
	public org.dorterix.file.high.gist.Pointer getParent() {
		return parentNode;
	}

	/*
	 * Gets a pointer that identifies this node
	 * 
	 * @see org.dorterix.file.high.gist.Node#getPointer()
	 */
	@Override
	public org.dorterix.file.high.gist.Pointer getPointer() {
		// Nodes always have offset 0 within their page
		Address result = new Address();
		// Nodes always have offset 0 within their page, so the page id alone identifies a node.
		result.offset = 0;
		result.pageId = container.getId();
		result.collectionId = container.getCollectionId();
		// The transaction id is cast to short, so only its low 16 bits are kept.
		result.transactionId = (short) container.getOwner().getTransactionId();
		return result;
	}

	/**
	 * Evaluates the cost of including a new entry in a subtree rooted by a
	 * given child
	 *
	 * @param i
	 *            the entry number to be expanded
	 * @param e
	 *            the Entry that must be added, thus changing the original
	 *            predicate
	 * @return a measure of the difference between the original predicate and
	 *         the changed predicate we have in mind
	 */
	@Override
	public int cost(int i, Entry e) {
		// The entries are in ascending order: the cost is 0 when the new entry falls within the
		// range of entry i, else the count of entries from i to the end (when it lies above the
		// range) or to the start (when it lies below), so that the nearest entry costs least.
		BTreeIndexEntry e2 = subNodes.get(i);
		if (BTreeIndexEntry.compareKeys(((BTreeIndexEntry) e).to, e2.to) > 0)
			return subNodes.size() - i;
		if (BTreeIndexEntry.compareKeys(((BTreeIndexEntry) e).from, e2.from) < 0)
			return i + 1;
		return 0;
	}

	/**
	 * Split the actual node into two nodes
	 *
	 * @param f
	 *            the NodeFactory that has created this object (the one that
	 *            will maintain all its integrity)
	 * @return this node and the newly created one
	 */
	@Override
	public Node[] pickSplit(NodeFactory f)
			throws FileAccessException, DatabaseException, TransactionFailureException {
		// Create the new node to be returned, at the same level and under the same parent
		BTreeIndexNode second = (BTreeIndexNode) f.newNode(null);
		second.level = level;
		second.parentNode = parentNode;
		// Move the upper half of the entries, in their order, into the new node
		int half = subNodes.size() / 2;
		while (subNodes.size() > half)
			second.subNodes.add(subNodes.remove(half));
		BTreeIndexNode returns[] = { this, second };
		return returns;
	}

	/**
	 * Moves all entries of the other node into this one.
	 *
	 * @param n
	 *            the reference to the other node
	 */
	@Override
	public void mergeWith(Node n) {
		// The other node is first appended then emptied
		for (int i = 0; i < n.length(); i++)
			// transfer all entries from the other node into ourselves, in order
			addEntry(((BTreeIndexNode) n).subNodes.get(i));

		// Emptied after copying, because removing inside the copy loop would shrink n.length() and
		// skip entries.
		while (((BTreeIndexNode) n).subNodes.size() != 0)
			((BTreeIndexNode) n).subNodes.remove(0);
	}

	@Override
	protected boolean isLeaf() {
		// Leaf status comes only from level; the leaf field is not read here.
		if (level == 0)
			return true;
		else
			return false;
	}

	@Override
	protected boolean isRoot() {
		// A node without a parent pointer counts as the root, so setParent(null) makes any node a
		// root.
		if (parentNode == null)
			return true;
		else
			return false;
	}

	@Override
	protected void setLevel(int level) {
		this.level = (short) level;
		this.leaf = (level == 0);
	}

	@Override
	protected void setParent(org.dorterix.file.high.gist.Pointer p) {
		parentNode = (Address) p;
	}

}
