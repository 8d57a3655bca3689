package org.dorterix.file.high;

import org.dorterix.Debug;
import org.dorterix.NotImplementedException;
import org.dorterix.cache.BufferReaderWriter;
import org.dorterix.cache.CachingException;
import org.dorterix.cache.ReadOnlyBufferException;
import org.dorterix.file.DatabaseException;
import org.dorterix.file.FileAccessException;
import org.dorterix.file.FileOperationException;
import org.dorterix.file.high.gist.DuplicateHandling;
import org.dorterix.file.high.gist.Entry;
import org.dorterix.file.high.gist.Node;
import org.dorterix.file.high.gist.NodeFactory;
import org.dorterix.file.high.gist.Pointer;
import org.dorterix.file.high.gist.Predicate;
import org.dorterix.file.high.gist.Tree;
import org.dorterix.file.low.Page;
import org.dorterix.file.low.TransactedOp;
import org.dorterix.file.low.TransactionFailureException;

/**
 * Glues up the generic B+Tree engine with the lower-level implementation of 
 * the storage; all the logic is in the higher level B+Tree implementation,
 * which assumes storage issues have been properly dealt with here.
 */
class BTreeNodeFactory extends NodeFactory {
	/**
	 * Reference to the underlying collection header record.
	 */
	short collectionId;
	/**
	 * True if refers to a temporary collection.
	 */
	boolean temporary;
	/**
	 * Transaction in which this object is involved.
	 */
	TransactedOp currentTransaction;
	
	/**
	 * Builds a reference to the B+Tree storage in the collection provided.
	 * @param collectionId the address of the collection header associated to this B+Tree.
	 * @param currentTransaction active transaction in which we operate.
	 */
	public BTreeNodeFactory(short collectionId, boolean temporary, TransactedOp currentTransaction) {
		// The factory keeps no node state of its own; every node and header access goes through
		// this transaction.
		this.collectionId = collectionId;
		this.temporary = temporary;
		this.currentTransaction = currentTransaction;
	}

	/**
	 * Load a node from page, which is assumed to have the appropriate format 
	 * of index pages defined in the higher levels.
	 */
	@Override
	public Node load(Pointer ptr) throws DatabaseException, FileOperationException, FileAccessException {
		Debug.getInstance().println("BTreeNodeFactory.load() started");
		BTreeIndexNode result = new BTreeIndexNode();
		// The pointer must be an Address; only its page id is used, in this collection and in its
		// temporary or persistent space.
		Page p = currentTransaction.getPage(collectionId, temporary, ((Address)ptr).pageId);
		BufferReaderWriter wr = p.getReaderWriter();
		int signature = wr.readSignature();
		// index page signature ("INDX")
		if(signature != BTreeIndexNode.SIGNATURE)throw new IndexFormatException("loadNode", new Object[] {collectionId} );
		// Level 0 marks a leaf; a higher level is an inner node.
		result.level = wr.readInt16();
		result.leaf = (result.level == 0);
		result.container = p;
		// A parent length of zero means there is no parent; any other value means an Address
		// follows.
		int length = wr.readInt16();
		if(length != 0) {
			Debug.getInstance().println("BTreeNodeFactory.load() now loading node parent address");
			result.parentNode = Address.load(wr);
		} else {
			result.parentNode = null;
		}
		// lower bound of the node
		length = wr.readInt16();
		byte[] from = wr.readBytes(length);
		// Free space is measured after the header, so the fill factor counts entry bytes only.
		int freeSpace = wr.remaining();
		Debug.getInstance().println(new StringBuilder("BTreeNodeFactory.load() starting loading subnodes at offset ").append(Integer.toString(wr.getPosition())).toString());
		// Entries are read until a length that does not fit is met;
		// there may be a chunk of free space at the end of the page.
		boolean ok = true;
		int count = 0;
		do {
			BTreeIndexEntry e = new BTreeIndexEntry();
			e.from = from;
			// Each entry length covers the 12 bytes read by Address.load plus the entry's
			// upper-bound key.
			length = wr.readInt16();
			// A length below 12 or past the end of the page ends the loop, so zeroed tail space
			// reads as the end of the entries.
			if(length < Address.SIZEOF || length > wr.remaining())ok = false;
			else {
				Debug.getInstance().println(new StringBuilder("BTreeNodeFactory.load() now loading subnode address ").append(Integer.toString(count)).toString());
				Debug.getInstance().println(new StringBuilder("BtreeNodeFactory.load() : length ").append(Integer.toString(length)).append("; remaining ").append(Integer.toString(wr.remaining())).toString());
				e.adr = Address.load(wr);
				byte[] to = wr.readBytes(length - Address.SIZEOF);
				e.to = to;
				// A leaf entry holds one key. Entries of inner nodes are chained: each entry's
				// lower bound is the previous entry's upper bound.
				e.from = result.leaf ? to : from;
				result.subNodes.add(e);
				from = to;
				count++;
			}
		} while (ok);
		// For example, 1000 bytes free after the header and 400 left unread gives a fill factor of
		// 0.6.
		result.fillFactor = (float) (freeSpace - wr.remaining()) / (float) freeSpace;
		return result;
	}

	/**
	 * Save target page to storage. We assume that its length is way below the page length limit,
	 * no matter what it contains.
	 * @return SAVE_OK on success, SAVE_OVERFLOW if writing the entries failed, SAVE_UNDERFLOW if the written part is smaller than the remaining space.
	 */
	@Override
	public int save(Node n) throws FileAccessException {
		int result = SAVE_OK;
		Debug.getInstance().println("BTreeNodeFactory.save() started");
		BufferReaderWriter wr = ((BTreeIndexNode)n).container.getReaderWriter();
		try {
			wr.writeSignature(BTreeIndexNode.SIGNATURE);
			wr.writeInt16(((BTreeIndexNode)n).level);
			// adds parent node address if not null
			if(((BTreeIndexNode)n).parentNode != null) {
				// This 12 is the length marker that load() checks for before it reads the parent
				// Address.
				wr.writeInt16((short)Address.SIZEOF);
				Debug.getInstance().println("BTreeNodeFactory.save() now saving parent node address");
				Address.store(((BTreeIndexNode)n).parentNode, wr);
			} else {
				wr.writeInt16((short)0);
			}
		} catch(CachingException e) {
			throw new FileAccessException(e);
		}
		try {
			// The lower bound of the node is stored right after the page header; an empty node
			// has an empty one.
			byte[] from = new byte[0];
			if(n.length() > 0) {
				from = ((BTreeIndexEntry)(n.getEntry(0))).from;
			}
			wr.writeInt16((short)from.length);
			wr.writeBytes(from, from.length);
			Debug.getInstance().println(new StringBuilder("BTreeNodeFactory.save() starting saving subnodes at offset ").append(Integer.toString(wr.getPosition())).toString());
			for(int i=0; i < n.length(); i++) {
				BTreeIndexEntry e = (BTreeIndexEntry) n.getEntry(i);
				// The stored length is the key length plus the 12-byte address, matching how
				// load() splits an entry.
				wr.writeInt16((short)(e.to.length + Address.SIZEOF));
				Debug.getInstance().println(new StringBuilder("BTreeNodeFactory.save() now saving subnode address ").append(Integer.toString(i)).toString());
				Address.store(e.adr, wr);
				wr.writeBytes(e.to, e.to.length);
			}
			// A zero length ends the entries, so those of a longer former content are not read
			// back; a node without room for it overflows.
			wr.writeInt16((short)0);
		} catch (ReadOnlyBufferException e) {
			throw new FileAccessException(e);
		} catch (Exception e) {
			// Any write failure other than a read-only buffer is reported as SAVE_OVERFLOW and is
			// not thrown.
			return SAVE_OVERFLOW;
		}
		if(wr.getPosition() < wr.remaining())result = SAVE_UNDERFLOW;
		return result;
	}

	/** @inheritDoc */
	@Override
	public Node startUpdate(Node source) throws FileAccessException, DatabaseException, FileOperationException {
		((BTreeIndexNode)source).container = ((BTreeIndexNode)source).container.startUpdate();
		return source;
	}

	/** @inheritDoc */
	@Override
	public Node endUpdate(Node source) {
		((BTreeIndexNode)source).container = ((BTreeIndexNode)source).container.endUpdate();
		return source;
	}	
	
	/**
	 * Creates a new entry/value couple from a predicate and a pointer.
	 * TODO: normally we should not provide a predicate here but an encoded
	 * key since we use the predicate for lower and upper bounds
	 */
	@Override
	public Entry newEntry(Predicate p, Pointer ptr) {
		BTreeIndexEntry result = new BTreeIndexEntry();
		result.adr = (Address) ptr;
		boolean ok = false;
		if(p instanceof IsBetween) {
			// The range predicate's key arrays become the entry bounds as they are.
			result.from = ((IsBetween)p).from;
			result.to = ((IsBetween)p).to;
			ok = true;
		}
		if(p instanceof IsEqual) {
			// An equality predicate gives an entry whose lower and upper bound are the same array.
			result.from = ((IsEqual)p).value;
			result.to = ((IsEqual)p).value;
			ok = true;
		}
		// Does not make sense with anything else
		if(!ok)throw new NotImplementedException();
		return result;
	}

	/**
	 * Creates a new node on a freshly created page and increments
	 * the page count in the header.
	 */
	@Override
	public Node newNode(Tree t) throws FileAccessException, DatabaseException, TransactionFailureException {
		BTreeIndexNode result = new BTreeIndexNode();
		// The page is created first; the header page count is then raised in the same transaction.
		result.container = this.currentTransaction.createPage(this.collectionId, this.temporary, false);
		if(result.container == null) {
			Debug.getInstance().println("BTreeNodeFactory.newNode(): container is null");
		} else {
			Debug.getInstance().println("BTreeNodeFactory.newNode(): container is not null");
		}
		try {
			BTreeHeader hdr = BTreeHeader.load(this.currentTransaction, this.collectionId, this.temporary);
			hdr.pageCount += 1L;
			hdr.store(this.currentTransaction, this.collectionId, this.temporary);
		} catch (FileOperationException e) {
			// A header update failure here is only printed, so the new node is still returned and
			// the count may not include it.
			e.printStackTrace();
		} catch (CachingException e) {
			throw new FileAccessException(e);
		}
		return result;
	}
	
	/**
	 * Removes (frees) target node.
	 */
	@Override
	public void removeNode(Node n) throws FileAccessException, TransactionFailureException, DatabaseException {
		((BTreeIndexNode)n).container.delete();
		try {
			BTreeHeader hdr = BTreeHeader.load(this.currentTransaction, this.collectionId, this.temporary);
			hdr.pageCount -= 1L;
			hdr.store(this.currentTransaction, this.collectionId, this.temporary);
		} catch (FileOperationException e) {
			// As in newNode(), a header failure is printed and the node stays deleted without the
			// count being lowered.
			e.printStackTrace();
		} catch (CachingException e) {
			throw new FileAccessException(e);
		}
	}
	
	/**
	 * Called by B+Tree when they add a key which effectively increases
	 * the number of rows managed by the index. It is mainly to buffer
	 * the information in the header.
	 */
	@Override
	public void keyAdded() {
		try {
			// Each counter change reloads and stores the header, so it never works from a cached
			// copy; any failure is printed and not thrown.
			BTreeHeader hdr = BTreeHeader.load(this.currentTransaction, this.collectionId, this.temporary);
			hdr.recordCount += 1L;
			hdr.store(this.currentTransaction, this.collectionId, this.temporary);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Called by the B+Tree engines when a key is removed.
	 */
	@Override
	public void keyRemoved() {
		try {
			BTreeHeader hdr = BTreeHeader.load(this.currentTransaction, this.collectionId, this.temporary);
			hdr.recordCount -= 1L;
			hdr.store(this.currentTransaction, this.collectionId, this.temporary);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the number of values in the index.
	 */
	@Override
	public long getCount() throws DatabaseException, FileAccessException, FileOperationException {
		BTreeHeader hdr = BTreeHeader.load(this.currentTransaction, this.collectionId, this.temporary);
		return hdr.recordCount;
	}

	/**
	 * Size of the index on disk, in pages.
	 */
	@Override
	public long getPageCount() throws DatabaseException, FileAccessException, FileOperationException {
		BTreeHeader hdr = BTreeHeader.load(this.currentTransaction, this.collectionId, this.temporary);
		return hdr.pageCount;
	}

	/**
	 * Called by B+Tree when they add a link with a key from another B+Tree
	 * it increases the number of rows managed by the index. It is mainly to buffer
	 * the information in the header.
	 */
	protected void relatedKeyAdded() {
		try {
			BTreeHeader hdr = BTreeHeader.load(this.currentTransaction, this.collectionId, this.temporary);
			hdr.targetRecordCount += 1L;
			hdr.store(this.currentTransaction, this.collectionId, this.temporary);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Called by B+Tree when they remove a link with a key from another B+Tree
	 * it decreases the number of rows managed by the index. It is mainly to buffer
	 * the information in the header.
	 */
	protected void relatedKeyRemoved() {
		try {
			BTreeHeader hdr = BTreeHeader.load(this.currentTransaction, this.collectionId, this.temporary);
			hdr.targetRecordCount -= 1L;
			hdr.store(this.currentTransaction, this.collectionId, this.temporary);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the number of values in the index which are used by some other B+Tree
	 * through its leaf nodes.
	 */
	@Override
	public long getRelatedCount() throws DatabaseException, FileAccessException, FileOperationException {
		BTreeHeader hdr = BTreeHeader.load(this.currentTransaction, this.collectionId, this.temporary);
		return hdr.targetRecordCount;
	}

	/**
	 * Called by B+Tree when they add a new page from another structure that references
	 * the current B+Tree. it increases the number of pages managed by the index. It is mainly to buffer
	 * the information in the header.
	 */
	protected void relatedPageAdded() {
		try {
			BTreeHeader hdr = BTreeHeader.load(this.currentTransaction, this.collectionId, this.temporary);
			hdr.targetPageCount += 1L;
			hdr.store(this.currentTransaction, this.collectionId, this.temporary);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Called by B+Tree when an external data structure removes its reference to the current
	 * B+Tree.
	 * In turn it decreases the number of linked pages.
	 */
	protected void relatedPageRemoved() {
		try {
			BTreeHeader hdr = BTreeHeader.load(this.currentTransaction, this.collectionId, this.temporary);
			hdr.targetPageCount -= 1L;
			hdr.store(this.currentTransaction, this.collectionId, this.temporary);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the number of pages managed by the index which are used by
	 * some other B+Tree through its leaf nodes.
	 */
	@Override
	public long getRelatedPageCount() throws DatabaseException, FileAccessException, FileOperationException {
		BTreeHeader hdr = BTreeHeader.load(this.currentTransaction, this.collectionId, this.temporary);
		return hdr.targetPageCount;
	}

	/**
	 * Convenience method to retrieve the way the B+Tree is behaving in regards to duplicates.
	 */
	@Override
	public DuplicateHandling getDuplicateHandling() throws DatabaseException, FileAccessException, FileOperationException {
		DuplicateHandling result = DuplicateHandling.IGNORE;
		try {
			BTreeHeader hdr = BTreeHeader.load(this.currentTransaction, this.collectionId, this.temporary);
			// The header stores the ordinal of a DuplicateHandling value; IGNORE is returned if
			// the header cannot be read.
			result = DuplicateHandling.values()[hdr.duplicateHandling];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
}
