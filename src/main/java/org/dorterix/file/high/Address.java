package org.dorterix.file.high;

import org.dorterix.Debug;
import org.dorterix.cache.BufferReaderWriter;
import org.dorterix.cache.ReadOnlyBufferException;
import org.dorterix.file.Bookmark;

/**
 * <p>
 * Identifies a record within the file: address of the record (address part)
 * where it is physically stored.
 * <p>
 * It is stored in 12 bytes: a 64-bit part holding the page id in the upper
 * bits and the offset in the lower 13 bits, followed by a 32-bit part holding
 * the collection id in the upper 16 bits and the transaction id in the lower
 * 16 bits.
 */
public class Address extends org.dorterix.file.high.gist.Pointer implements Bookmark {
	/**
	 * Twelve bytes on disk: an 8-byte low part written first, then a 4-byte high part, matching
	 * the order in load() and store().
	 */
	public static final int SIZEOF = 12;

	// Bit masks
	static final int TRANSACTION_MASK = 0x0000ffff;
	static final int COLLECTION_MASK = 0xffff0000;
	static final int COLLECTION_SHIFT = 16;
	/**
	 * The low 13 bits hold the offset, so an offset must be in 0..8191; larger values would spill
	 * into the page id bits on store().
	 */
	static final int OFFSET_MASK = 0x00001fff;
	static final int OFFSET_SHIFT = 13;

	protected short collectionId;
	protected short transactionId;
	protected long pageId;
	protected int offset;
	public long low;

	/**
	 * Open a physical address as identified in the two parts as they are stored. 
	 * Extract the correct fields from the address.
	 * @param low the 64-bit integer at the beginning
	 * @param high the following 32-bit integer
	 */
	public Address(long low, int high) {
		this.low = low;
		// Arithmetic shift keeps the sign, so a low part with the top bit set yields a negative
		// page id.
		this.pageId = low >> OFFSET_SHIFT;
		// The mask is applied to an int, so the shift is arithmetic; the cast to short keeps only
		// the 16 collection bits either way.
		this.collectionId = (short)((high & COLLECTION_MASK) >> COLLECTION_SHIFT);
		this.transactionId = (short)(high & TRANSACTION_MASK);
		// Example: low = 0x6005 gives pageId 3 and offset 5.
		this.offset = (int)(low & OFFSET_MASK);
	}

	/**
	 * Prepare an empty address object, ready to be populated
	 */
	public Address() {
	}

	/**
	 * Load an address from a buffer
	 *
	 * @param wr
	 *            the reader to deserialize from
	 * @return the reference to the new object allocated
	 */
	public static Address load(BufferReaderWriter wr) {
		Debug.getInstance().println("Address.load() started");
		long low = wr.readInt64();
		int high = wr.readInt32();
		Debug.getInstance().println("Address.load(): low = " + Long.toHexString(low));
		Debug.getInstance().println("Address.load(): high = " + Integer.toHexString(high));
		// The low part is kept in the public field low, while the decoded fields are what store()
		// writes back.
		Address result = new Address(low,high);
		return result;
	}

	/**
	 * Store an address into a buffer
	 *
	 * @param a
	 *            the reference to the object to be serialized
	 * @param wr
	 *            the writer to serialize to
	 */
	public static void store(Address a, BufferReaderWriter wr) throws ReadOnlyBufferException {
		Debug.getInstance().println("Address.store() started");
		Debug.getInstance().println("Address.store(): pageId =" + Long.toHexString(a.pageId));
		Debug.getInstance().println("Address.store(): collectionId =" + Integer.toHexString(a.collectionId));
		Debug.getInstance().println("Address.store(): transactionId =" + Integer.toHexString(a.transactionId));
		Debug.getInstance().println("Address.store(): offset =" + Integer.toHexString(a.offset));

		// The transaction id is masked, so that a negative one leaves the collection bits alone.
		int high = (a.collectionId << COLLECTION_SHIFT);
		high += (a.transactionId & TRANSACTION_MASK);
		// The offset is added, not masked, so an offset of 8192 or more alters the page id on the
		// next load.
		long low = (a.pageId << OFFSET_SHIFT);
		low += a.offset;

		Debug.getInstance().println("Address.store() started");
		Debug.getInstance().println("Address.store() low = " + Long.toHexString(low));
		Debug.getInstance().println("Address.store() high = " + Integer.toHexString(high));
		wr.writeInt64(low);
		wr.writeInt32(high);
	}
	
	/**
	 * Compare two addresses referring to the same collection
	 * @param p another address to be compared to this one
	 * @return true if and only if they both address the same record 
	 */
	public boolean equal(org.dorterix.file.high.gist.Pointer p) {
		// The transaction id is left out of the comparison, so the same record seen under
		// different transactions counts as equal.
		boolean result = collectionId == ((Address) p).collectionId;
		result = result && (pageId == ((Address) p).pageId);
		result = result && (offset == ((Address) p).offset);
		return result;
	}
}
