package org.dorterix.file.high;

import org.dorterix.Debug;
import org.dorterix.cache.BufferReaderWriter;
import org.dorterix.cache.CachingException;
import org.dorterix.file.DatabaseException;
import org.dorterix.file.FileAccessException;
import org.dorterix.file.FileOperationException;
import org.dorterix.file.low.Page;
import org.dorterix.file.low.TransactedOp;

/**
 * Header for the B-Tree (it is a toplevel page, the first one within the
 * collection). When the signature is SIGNATURE_INDEX it is used for indexes.
 * <p>
 * When the signature is SIGNATURE_BITMAPPED it is used for bitmapped indexes.
 * <p>
 * When the signature is SIGNATURE_STATISTICS it is used to keep track of usage
 * statistics for file.
 * <p>
 * Supports variable length string; for each a one-byte length followed by the
 * sequence of bytes is stored in the buffer.
 */
class BTreeHeader {
	static final int SIGNATURE_INDEX = 0x494E4844;
	static final int SIGNATURE_STATISTICS = 0x53544844;
	static final int SIGNATURE_BITMAPPED = 0x424D4844;

	int signature;

	// Name of the related collection, as an ID
	public short relatedCollectionId;
	// The variable length name is stored here
	public String name;
	// Collation culture and mode
	public String collationCulture;
	/**
	 * Written as a single byte, so only values -128..127 survive a store and load.
	 */
	public int collationMode;

	// Address of the root node
	public Address rootNode;
	// Other flags
	// Ordinal of the DuplicateHandling policy
	public int duplicateHandling;
	// Decimal scale: the scale factor is 10^floatScale
	public byte floatScale = 3;

	// Some statistics that can be used to evaluate how good the index is
	public long recordCount = 0;
	/**
	 * initialize() zeroes pageCount only; the other counters keep their field defaults.
	 */
	public long pageCount = 0;
	public long targetRecordCount = 0;
	public long targetPageCount = 0;

	/**
	 * Load the header page for a tree (by default the page 00)
	 *
	 * @param currentTransaction
	 * @param collectionId
	 * @param temporary
	 * @return the created object, or null if the header page is not found
	 */
	public static BTreeHeader load(TransactedOp currentTransaction, short collectionId, boolean temporary)
			throws FileOperationException, DatabaseException, FileAccessException {
		Debug.getInstance().println("BTreeHeader.load(): started");
		// The header is always page 0 of the collection; a missing page is returned as null and
		// not treated as an error.
		Page source = currentTransaction.getPage(collectionId, temporary, 0);
		Debug.getInstance().println("BTreeHeader.load(): got page");

		if (source == null) {
			Debug.getInstance().println("BTreeHeader.load(): got a null page");
			return null;
		}

		BTreeHeader result = new BTreeHeader();
		// Read the first bytes
		BufferReaderWriter rw = source.getReaderWriter();

		result.signature = rw.readSignature();
		// Any other signature means the page does not hold a B-Tree header, and the load fails
		// instead of misreading the following fields.
		if ((result.signature != SIGNATURE_INDEX) && (result.signature != SIGNATURE_STATISTICS)
				&& (result.signature != SIGNATURE_BITMAPPED)) {
			throw new org.dorterix.file.high.IndexFormatException("loadHeader",
					new Object[] { Short.valueOf(collectionId) });
		}
		// This collection is related to
		result.relatedCollectionId = rw.readInt16();
		// Read the name length followed by the string
		short size = rw.readInt8();
		// Lengths are single bytes, so the field order in load() must match store() exactly or
		// every later field shifts.
		result.name = rw.readString(size);
		size = rw.readInt8();
		result.collationCulture = rw.readString(size);
		result.collationMode = rw.readInt8();
		// This byte holds the address length: 0 means no root yet, any nonzero value is followed
		// by a 12-byte address.
		size = rw.readInt8();

		if (size != 0) {
			Debug.getInstance().println("BTreeHeader.load(): loading tree root node address");
			result.rootNode = Address.load(rw);
		} else
			result.rootNode = null;
		result.duplicateHandling = rw.readInt8();
		result.floatScale = rw.readInt8();
		result.recordCount = rw.readInt64();
		result.pageCount = rw.readInt64();
		result.targetRecordCount = rw.readInt64();
		result.targetPageCount = rw.readInt64();
		Debug.getInstance().println("BTreeHeader.load(): completed");
		return result;
	}

	/**
	 * Prepare a dirty page to store the contents of this very object.
	 *
	 * @param currentTransaction
	 * @param collectionId
	 * @param temporary
	 * @throws CachingException
	 */
	public void store(TransactedOp currentTransaction, short collectionId, boolean temporary)
			throws FileOperationException, DatabaseException, FileAccessException, CachingException {
		// Marks the page as being dirty, so we can write to it
		Page target = currentTransaction.getPage(collectionId, temporary, 0);
		// startUpdate() may return another page object, so the returned reference is used for all
		// writes.
		target = target.startUpdate();

		BufferReaderWriter rw = target.getReaderWriter();
		// Write the signature
		rw.writeSignature(signature);
		// Write the id of the related collection
		rw.writeInt16(relatedCollectionId);
		// Store the name length, followed by the name as a sequence of bytes
		rw.writeInt8((byte) rw.getByteSize(name));
		// The length byte is a cast, so a name longer than 127 bytes is stored with a wrong length
		// and load() reads it back wrongly.
		rw.writeString(name);
		// Store data about the collator
		rw.writeInt8((byte) rw.getByteSize(collationCulture));
		rw.writeString(collationCulture);
		rw.writeInt8((byte) collationMode);

		// Store address (l,h)
		if (rootNode != null) {
			// Writes SIZEOF, though load() only tests this byte against zero.
			rw.writeInt8((byte) Address.SIZEOF);
			Debug.getInstance().println("BTreeHeader.store() now saving root node address");
			Address.store(rootNode, rw);
		} else
			rw.writeInt8((byte) 0);

		rw.writeInt8((byte) duplicateHandling);
		rw.writeInt8(floatScale);

		rw.writeInt64(recordCount);
		rw.writeInt64(pageCount);
		rw.writeInt64(targetRecordCount);
		rw.writeInt64(targetPageCount);

		// Ends the update of the page
		target = target.endUpdate();
	}

	/**
	 * Tells whether a collection holds a B-tree, as indexes, bitmaps and statistics do, by the
	 * signature of its header page.
	 */
	public static boolean holdsTree(TransactedOp currentTransaction, short collectionId, boolean temporary)
			throws FileOperationException, DatabaseException, FileAccessException {
		Page source = currentTransaction.getPage(collectionId, temporary, 0);
		if (source == null)
			return false;
		int signature = source.getReaderWriter().readSignature();
		return (signature == SIGNATURE_INDEX) || (signature == SIGNATURE_STATISTICS)
				|| (signature == SIGNATURE_BITMAPPED);
	}

	public boolean isTree() {
		if (signature == SIGNATURE_INDEX)
			return true;
		else
			return false;
	}

	public boolean isStatistics() {
		if (signature == SIGNATURE_STATISTICS)
			return true;
		else
			return false;
	}

	public boolean isBitmap() {
		if (signature == SIGNATURE_BITMAPPED)
			return true;
		else
			return false;
	}

	public short relatedTo() {
		return relatedCollectionId;
	}
}
